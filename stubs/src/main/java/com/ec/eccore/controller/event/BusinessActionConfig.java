// Stand-in for the host framework's business action configuration: its arg elements, resolved against the event.
package com.ec.eccore.controller.event;

import com.ec.eccore.util.xml.XMLResolveArgs;

import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Element;

public class BusinessActionConfig {

	private final Element config;

	public BusinessActionConfig(Element config) {
		this.config = config;
	}

	public HashMap<String, String> resolveArgs(UserEvent userEvent) {
		HashMap<String, String> args = new HashMap<String, String>();
		XMLResolveArgs resolver = new XMLResolveArgs();
		for (Iterator it = config.elementIterator("arg"); it.hasNext();) {
			Element arg = (Element) it.next();
			Object value = resolver.resolveArgumentValue(arg, userEvent);
			args.put(arg.attributeValue("name"), value == null ? null : value.toString());
		}
		return args;
	}
}
