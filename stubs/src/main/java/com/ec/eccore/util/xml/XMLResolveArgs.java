// Stand-in for the host framework's resolver of configured args: an arg with a "param" attribute takes that event parameter, else its "value".
package com.ec.eccore.util.xml;

import com.ec.eccore.controller.event.ViewEvent;

import org.dom4j.Element;

public class XMLResolveArgs {

	public Object resolveArgumentValue(Element arg, ViewEvent event) {
		String param = arg.attributeValue("param");
		if (param != null && event != null && event.getParameter(param) != null) {
			return event.getParameter(param);
		}
		return arg.attributeValue("value");
	}
}
