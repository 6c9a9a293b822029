package com.ec.frmw.mhm.model.ejb;

/**
 * The checked failure of message handling. A retriable failure is thrown again by the inbound
 * queue processor so that the message is delivered once more.
 */
public class MessageException extends Exception {

	private static final long serialVersionUID = 1L;

	private boolean retriable = false;

	public MessageException() {
	}

	public MessageException(String message) {
		super(message);
	}

	public MessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public MessageException(Throwable cause) {
		super(cause);
	}

	public boolean isRetriable() {
		return retriable;
	}

	public void setRetriable(boolean retriable) {
		this.retriable = retriable;
	}
}
