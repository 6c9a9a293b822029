// Stand-in for the host framework's failure of an XSLT transformation.
package com.ec.eccore.util.transform;

public class TransformerException extends Exception {

	private static final long serialVersionUID = 1L;

	public TransformerException(String message, Throwable cause) {
		super(message, cause);
	}
}
