package com.ec.frmw.mhm.model.web;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccommon.dao.model.ejb.util.DAOUtil;
import com.ec.eccommon.genericmodel.model.web.GenericUtilModel;
import com.ec.eccore.controller.event.ViewEvent;
import com.ec.eccore.model.AbstractWebModel;
import com.ec.eccore.model.DocumentModel;
import com.ec.eccore.model.WebModelInitException;
import com.ec.eccore.util.transform.TransformerException;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.eccore.util.xml.XMLResolveArgs;
import com.ec.eccore.view.web.ViewEventException;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MessageBrokerModel extends AbstractWebModel implements DocumentModel {

	private static final Logger log = Logger.getLogger(MessageBrokerModel.class.getName());

	private MessageBroker messageBroker;

	public void init(ViewEvent viewEvent) throws WebModelInitException {
		super.init(viewEvent);

		try {
			messageBroker = (MessageBroker) InitialContext.doLookup(MessageBroker.JNDI_APP_NAME);
		} catch (NamingException e) {
			// Without the broker no "method" step could run, so a failed lookup aborts model
			// initialisation.
			throw new WebModelInitException();
		}
	}

	public String toXml() throws ViewEventException {
		try {
			return XMLFormatHelper.toXml(toDocument());
		} catch (IOException e) {
			throw new ViewEventException("Error parsing document", e);
		}
	}

	/**
	 * Steps run in configuration order and all share one result, so order matters: a "method" arg
	 * followed by an "xslt" arg transforms the broker's document, but a "method" arg placed after
	 * a transformation replaces its output.
	 */
	public Document toDocument() throws ViewEventException {
		GenericUtilModel genericUtilModel = new GenericUtilModel();
		XMLResolveArgs xmlResolveArgs = new XMLResolveArgs();
		XMLFormatHelper result = new XMLFormatHelper();

		try {
			// Only direct arg children of the configuration are steps; nested args belong to the
			// step that contains them.
			List<Element> argNodes = getConfiguration().selectNodes("arg");
			for (Element param : argNodes) {
				if (log.isDebugEnabled()) {
					log.debug("Arg name: [" + param.attributeValue("name") + "]");
				}
				// The step keyword is matched case-insensitively, but the method value below is
				// compared case-sensitively, so "getcommunicationstatus" matches no branch and
				// leaves the result unchanged.
				if ("method".equalsIgnoreCase(param.attributeValue("name"))) {
					String method = param.attributeValue("value");

					Map<String, Object> argMap = new HashMap<String, Object>();

					// The resolved inner args feed only the debug log below; every broker call
					// takes its inputs from view-event parameters instead.
					List<Element> innerArgNodes = param.selectNodes("arg");
					for (Element arg : innerArgNodes) {
						String name = arg.attributeValue("name");
						Object value = xmlResolveArgs.resolveArgumentValue(arg, getViewEvent());

						if (log.isDebugEnabled()) {
							log.debug(
									"Resolving param: [" + name + "], old value [" + arg.attributeValue("value") + "] with new value [" + value + "]");
						}

						argMap.put(name, value);
					}

					if (log.isDebugEnabled()) {
						StringBuilder dbgString = new StringBuilder();
						dbgString.append("Calling method ").append(method).append(" on MessageBroker bean. ");
						dbgString.append("Args: ");
						for (Object element : argMap.keySet()) {
							dbgString.append(element).append(", ");
						}
						log.debug(dbgString.toString());
					}

					if("getCommunicationStatus".equals(method)) {
						result.setDocument(messageBroker.communicationGetStatus());
					} else if("getMessageAlerts".equals(method)) {
						result.setDocument(messageBroker.alertsGetMessages());
					} else if("getIncomingMessage".equals(method)) {
						result.setDocument(messageBroker.incomingGetMessages(null, null, null));
					} else if("getValueMappingTable".equals(method)) {
						// The category comes from the request's navigation parameter, not from the
						// configured inner args.
						String category = getViewEvent().getParameter("RetrieveArgs.nav.MESSAGE_CATEGORY");
						result.setDocument(messageBroker.mappingGetValues(category));
					} else if("getValueMappingNewRecord".equals(method)) {
						String category = getViewEvent().getParameter("RetrieveArgs.nav.MESSAGE_CATEGORY");
						result.setDocument(messageBroker.mappingGetNewValueRecord(category));
					} else if("journalGetMessages".equals(method)) {
						// The eleven navigation filters are passed to the broker by position, so
						// their order here must match journalGetMessages.
						String periodFrom = getViewEvent().getParameter("RetrieveArgs.nav.FROMDATE");
						String periodTo = getViewEvent().getParameter("RetrieveArgs.nav.TODATE");
						String validFrom = getViewEvent().getParameter("RetrieveArgs.nav.VALIDFROM");
						String validTo = getViewEvent().getParameter("RetrieveArgs.nav.VALIDTO");
						String direction = getViewEvent().getParameter("RetrieveArgs.nav.DIRECTION");
						String status = getViewEvent().getParameter("RetrieveArgs.nav.STATUS");
						String sender = getViewEvent().getParameter("RetrieveArgs.nav.SENDER");
						String recipient = getViewEvent().getParameter("RetrieveArgs.nav.RECIPIENT");
						String subject = getViewEvent().getParameter("RetrieveArgs.nav.SUBJECT");
						String type = getViewEvent().getParameter("RetrieveArgs.nav.MESSAGE_TYPE");
						String derivedFrom = getViewEvent().getParameter("RetrieveArgs.nav.DERIVED_FROM");
						result.setDocument(
								messageBroker.journalGetMessages(periodFrom, periodTo, validFrom, validTo, direction, status, sender, recipient,
										subject, type, derivedFrom));
					} else if("journalGetOriginalMessage".equals(method)) {
						//Create the xml document that we will fill in later
						Document template = DocumentHelper.parseText("<?xml version='1.0' encoding='ISO-8859-1'?>"
								+"<data>"
								+"\t<class name='journal_orig_msg'>"
								+"\t\t<property name='MESSAGE_ID' datatype='INTEGER'/>"
								+"\t\t<property name='DERIVED_FROM' datatype='STRING'/>"
								+"\t\t<property name='ORIG_MSG' datatype='STRING'/>"
								+"\t</class>"
								+"\t<object name='journal_orig_msg' status='unchanged'>"
								+"\t\t<id>1002</id>"
								+"\t\t<property name='MESSAGE_ID' status='unchanged' datavalue='1002'/>"
								+"\t\t<property name='DERIVED_FROM' status='unchanged' datavalue=''/>"
								+"\t\t<property name='ORIG_MSG' status='unchanged' datavalue='The original message of 1002'/>"
								+"\t</object>"
								+"</data>");


						//Retrieve the messageId parameter from the view event
						String msgId = getViewEvent().getParameter("RetrieveArgs.MESSAGE_ID");

						//Retrieve the original message from the messagebroker
						String origMsg = messageBroker.getOriginalMessage(msgId);

						//Place the original message in the document, this is the return value
						template.selectSingleNode("/data/object/id").setText(msgId);
						// Selecting the @datavalue attribute node and setting its text rewrites
						// the attribute value, so the template's placeholder id and MESSAGE_ID
						// both become the requested id; DERIVED_FROM keeps its empty value.
						template.selectSingleNode("/data/object/property[@name='MESSAGE_ID']/@datavalue").setText(msgId);
						template.selectSingleNode("/data/object/property[@name='ORIG_MSG']/@datavalue").setText(origMsg);
						result.setDocument(template);




					}

					if (log.isDebugEnabled()) {
						// If the method name matched no branch, this logs the document left by
						// earlier steps.
						log.debug("MessageBroker has returned: \n" + result.toXml());
					}
				} else if("xmlMerge".equalsIgnoreCase(param.attributeValue("name"))) {
					// The step's own resolved value is used as the URL of the document merged into
					// the current result.
					String url = (String) xmlResolveArgs.resolveArgumentValue(param, getViewEvent());
					genericUtilModel.performeXmlMerge(result, url, param, getViewEvent());
				} else if("xslt".equalsIgnoreCase(param.attributeValue("name"))) {
					genericUtilModel.performeXsltTransformation(result, param, getViewEvent());
				} else if("transform".equalsIgnoreCase(param.attributeValue("name"))) {
					genericUtilModel.doTransformation(result, param, getViewEvent());
				} else if("daoMetaClassMerge".equalsIgnoreCase(param.attributeValue("name"))) {
					// Applies DAO meta-class data to whatever document the earlier steps produced,
					// then stores the returned document as the new result.
					Document dataDoc = result.getDocument();
					DAO dao = DAOUtil.getDAO();

					log.debug("dataDoc.asXML() before :" + dataDoc.asXML());
					result.setDocument(DAOHelper.applyDaoMetaClass(dataDoc, getViewEvent(), dao));
					log.debug("dataDoc.asXML() after :" + result.getDocument().asXML());
				}
			}
		} catch (MessageException | DocumentException | IOException | TransformerException | NamingException e) {
			// Any checked failure in any step ends the whole pipeline, so no partially built
			// document is returned.
			log.error("Got an exception: " + e.getMessage(), e);

			throw new ViewEventException(e.getMessage(), e);
		}

		return result.getDocument();
	}
}
