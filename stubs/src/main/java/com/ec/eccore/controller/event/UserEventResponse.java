// Stand-in for the host framework's response of a business action: a status code and a text.
package com.ec.eccore.controller.event;

public class UserEventResponse {

	private int statusCode;
	private String text;

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
