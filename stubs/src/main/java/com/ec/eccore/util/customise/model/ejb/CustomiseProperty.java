// Stand-in for the host framework's system setting value.
package com.ec.eccore.util.customise.model.ejb;

public class CustomiseProperty {

	private final String value;

	public CustomiseProperty(String value) {
		this.value = value;
	}

	public String getValueString() {
		return value;
	}
}
