// Stand-in for the host framework's XML holder and writer.
package com.ec.eccore.util.xml;

import java.io.IOException;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class XMLFormatHelper {

	private Document document;

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	public String toXml() throws IOException {
		return toXml(document);
	}

	public static String toXml(Document document) throws IOException {
		if (document == null) {
			return null;
		}
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(document);
		writer.close();
		return out.toString();
	}
}
