package com.ec.frmw.mhm.model.ejb.inbound;

/**
 * An exception you can throw when the message contents is deemed faulty during
 * validation.
 * 
 */
@SuppressWarnings("serial")
public class MessageValidationException extends MessageLoadException {

	/**
	 * A MessageLoadException subtype. Callers that catch MessageLoadException or MessageException
	 * also receive these.
	 */
	public MessageValidationException() {
	}

	public MessageValidationException(String message) {
		super(message);
	}

	public MessageValidationException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageValidationException(Throwable cause) {
		super(cause);
	}

}
