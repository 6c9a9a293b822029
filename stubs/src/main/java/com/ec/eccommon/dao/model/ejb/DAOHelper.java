// Stand-in for the host framework's DAO helper: literal string replacement and meta-class attributes merged into a class description.
package com.ec.eccommon.dao.model.ejb;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.controller.event.ViewEvent;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;

public class DAOHelper {

	public static String replaceString(String text, String pattern, String replacement) {
		return text == null ? null : text.replace(pattern, replacement);
	}

	/** Gives each property of each /data/class the attributes of the DAO's meta class of that name. */
	public static Document applyDaoMetaClass(Document data, ViewEvent event, DAO dao) {
		for (Iterator classes = data.selectNodes("/data/class").iterator(); classes.hasNext();) {
			Element dataClass = (Element) classes.next();
			Element metaClass = dao.getMetaClass(dataClass.attributeValue("name"));
			if (metaClass == null) {
				continue;
			}
			for (Iterator props = metaClass.elementIterator("property"); props.hasNext();) {
				Element metaProperty = (Element) props.next();
				Element property = (Element) dataClass.selectSingleNode("property[@name='" + metaProperty.attributeValue("name") + "']");
				if (property != null) {
					for (Iterator attrs = metaProperty.attributeIterator(); attrs.hasNext();) {
						Attribute attr = (Attribute) attrs.next();
						property.addAttribute(attr.getName(), attr.getValue());
					}
				}
			}
		}
		return data;
	}
}
