// Stand-in for the host framework's failure of a business action's execute.
package com.ec.eccore.controller.ejb;

public class BusinessActionExecuteException extends Exception {

	private static final long serialVersionUID = 1L;

	public BusinessActionExecuteException(String message) {
		super(message);
	}

	public BusinessActionExecuteException(String message, Throwable cause) {
		super(message, cause);
	}
}
