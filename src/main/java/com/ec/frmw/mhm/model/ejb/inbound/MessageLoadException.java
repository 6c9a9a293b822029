package com.ec.frmw.mhm.model.ejb.inbound;

import com.ec.frmw.mhm.model.ejb.MessageException;

/**
 * An exception you can throw when the message isn't loaded.
 * 
 */
public class MessageLoadException extends MessageException {

	/**
	 * Base type for loading failures. MessageValidationException extends it, so catching this type
	 * also catches validation failures.
	 */
	public MessageLoadException() {
	}

	public MessageLoadException(String message) {
		super(message);
	}

	public MessageLoadException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageLoadException(Throwable cause) {
		super(cause);
	}

}
