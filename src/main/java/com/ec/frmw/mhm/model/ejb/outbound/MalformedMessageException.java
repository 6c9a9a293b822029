package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.frmw.mhm.model.ejb.MessageException;

/**
 * Thrown when a message does not follow the rules of the HebusMessaging
 * framework. May be used for all checked rules.
 *
 */
public class MalformedMessageException extends MessageException {
	
	
	
	/**
	 * Constructors only forward to MessageException; one handler for that type catches every
	 * malformed-message case.
	 */
	public MalformedMessageException() {}

	public MalformedMessageException(String message) {
		super(message);
	}

	public MalformedMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public MalformedMessageException(Throwable cause) {
		super(cause);
	}

	
	
}
