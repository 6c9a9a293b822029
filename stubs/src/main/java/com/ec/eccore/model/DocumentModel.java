// Stand-in for the host framework's web model that gives its view as a document.
package com.ec.eccore.model;

import com.ec.eccore.view.web.ViewEventException;

import org.dom4j.Document;

public interface DocumentModel {

	Document toDocument() throws ViewEventException;

	String toXml() throws ViewEventException;
}
