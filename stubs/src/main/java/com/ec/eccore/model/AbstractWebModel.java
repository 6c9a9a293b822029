// Stand-in for the host framework's base of web models: the configuration element and the view event.
package com.ec.eccore.model;

import com.ec.eccore.controller.event.ViewEvent;

import org.dom4j.Element;

public abstract class AbstractWebModel {

	private Element configuration;
	private ViewEvent viewEvent;

	public void setConfiguration(Element configuration) {
		this.configuration = configuration;
	}

	public Element getConfiguration() {
		return configuration;
	}

	public void init(ViewEvent viewEvent) throws WebModelInitException {
		this.viewEvent = viewEvent;
	}

	public ViewEvent getViewEvent() {
		return viewEvent;
	}
}
