package com.ec.frmw.mhm.model.ejb;

/**
 * The checked failure of message handling. A retriable failure is thrown again by the inbound
 * queue processor so that the message is delivered once more; an exception wrapping a retriable
 * one is retriable too.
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
		retriable = cause instanceof MessageException && ((MessageException) cause).isRetriable();
	}

	public MessageException(Throwable cause) {
		this(cause == null ? null : cause.toString(), cause);
	}

	public boolean isRetriable() {
		return retriable;
	}

	public void setRetriable(boolean retriable) {
		this.retriable = retriable;
	}
}
