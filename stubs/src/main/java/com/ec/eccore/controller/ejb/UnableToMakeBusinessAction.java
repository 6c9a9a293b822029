// Stand-in for the host framework's failure of a business action's init.
package com.ec.eccore.controller.ejb;

public class UnableToMakeBusinessAction extends Exception {

	private static final long serialVersionUID = 1L;

	public UnableToMakeBusinessAction(String message) {
		super(message);
	}
}
