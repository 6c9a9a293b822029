// Stand-in for the host framework's view event: the request parameters of a screen or model call.
package com.ec.eccore.controller.event;

import java.util.HashMap;
import java.util.Map;

public class ViewEvent {

	private final Map<String, String> parameters = new HashMap<String, String>();

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}
}
