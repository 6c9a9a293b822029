// Stand-in for the host framework's user event: parameters, screen arguments, action configuration, state id and data document.
package com.ec.eccore.controller.event;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class UserEvent extends ViewEvent {

	private Document document;
	private Element screenArgs = DocumentHelper.createElement("screen");
	private ActionConfig action = new ActionConfig();
	private String stateID;

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public Element getScreenArgs() {
		return screenArgs;
	}

	public void setScreenArgs(Element screenArgs) {
		this.screenArgs = screenArgs;
	}

	public ActionConfig getAction() {
		return action;
	}

	public String getStateID() {
		return stateID;
	}

	public void setStateID(String stateID) {
		this.stateID = stateID;
	}
}
