// Stand-in for the host framework's failure to build a view.
package com.ec.eccore.view.web;

public class ViewEventException extends Exception {

	private static final long serialVersionUID = 1L;

	public ViewEventException(String message, Throwable cause) {
		super(message, cause);
	}
}
