// Stand-in for the host framework's refusal of an unsafe value.
package com.ec.eccore.util.security.validation;

public class ValidationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ValidationException(String message) {
		super(message);
	}
}
