// Stand-in for the host framework's data access object: the meta-class descriptions (class elements) it holds by class name.
package com.ec.eccommon.dao.model.ejb.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class DAO {

	private final Map<String, Element> metaClasses = new HashMap<String, Element>();

	public DAO(Document metaClassDocument) {
		for (Iterator it = metaClassDocument.getRootElement().elementIterator("class"); it.hasNext();) {
			Element metaClass = (Element) it.next();
			metaClasses.put(metaClass.attributeValue("name"), metaClass);
		}
	}

	public Element getMetaClass(String className) {
		return metaClasses.get(className);
	}
}
