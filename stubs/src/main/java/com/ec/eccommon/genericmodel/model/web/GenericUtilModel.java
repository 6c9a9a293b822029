// Stand-in for the host framework's generic model steps: merge a document from a URL, and XSLT transformations of the result.
package com.ec.eccommon.genericmodel.model.web;

import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;

import java.io.IOException;
import java.net.URL;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;

public class GenericUtilModel {

	/** Adds the root element of the document at url under the result's root (or makes it the result). */
	public void performeXmlMerge(XMLFormatHelper result, String url, Element param, ViewEvent event) throws DocumentException, IOException {
		Element merged = new SAXReader().read(new URL(url)).getRootElement();
		if (result.getDocument() == null) {
			result.setDocument(DocumentHelper.createDocument(merged.createCopy()));
		} else {
			result.getDocument().getRootElement().add(merged.createCopy());
		}
	}

	/** Transforms the result with the stylesheet at the step's resolved value. */
	public void performeXsltTransformation(XMLFormatHelper result, Element param, ViewEvent event) throws TransformerException {
		transform(result, param, event, false);
	}

	/** As performeXsltTransformation, with the step's inner args as stylesheet parameters. */
	public void doTransformation(XMLFormatHelper result, Element param, ViewEvent event) throws TransformerException {
		transform(result, param, event, true);
	}

	private void transform(XMLFormatHelper result, Element param, ViewEvent event, boolean withParameters) throws TransformerException {
		XMLResolveArgs resolver = new XMLResolveArgs();
		String url = (String) resolver.resolveArgumentValue(param, event);
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(url));
			if (withParameters) {
				for (Iterator it = param.elementIterator("arg"); it.hasNext();) {
					Element arg = (Element) it.next();
					transformer.setParameter(arg.attributeValue("name"), resolver.resolveArgumentValue(arg, event));
				}
			}
			DocumentResult out = new DocumentResult();
			transformer.transform(new DocumentSource(result.getDocument()), out);
			result.setDocument(out.getDocument());
		} catch (javax.xml.transform.TransformerException e) {
			throw new TransformerException("Transformation with " + url + " failed: " + e.getMessage(), e);
		}
	}
}
