// Stand-in for the host framework's failure of a web model's init.
package com.ec.eccore.model;

public class WebModelInitException extends Exception {

	private static final long serialVersionUID = 1L;
}
