/*
 * Runs one of four message-journal operations, chosen by the "method" screen arg, against
 * MessageBroker and the message distribution service, both looked up through JNDI. init keeps the
 * user event document, and execute reads the screen args and then dispatches. The operations
 * resend an inbound message, acknowledge every selected message, send a reply for each selected
 * row, or resend outbound originals with delivery settings taken from the row. Naming, EJB,
 * remote, message and XML parse failures become status 2 with a one-line text, while
 * BusinessActionExecuteException leaves execute.
 */
package com.ec.frmw.mhm.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.xml.XMLFormatHelper;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageDocumentHelper;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.IMessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.Recipient;
import com.ec.frmw.mhm.model.ejb.outbound.RecipientList;
import com.ec.frmw.mhm.model.ejb.util.ECObjectEJB;
import com.ec.frmw.mhm.model.ejb.util.ECObjectEntityPK;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Business Action
 *
 */
public class JournalMessageAction extends AbstractBusinessAction {

	/**
	 * Set in init, so init must run before execute.
	 */
	private Document eventDoc = null;
	/**
	 * Collects every non-method screen arg by name; as a Hashtable it throws NullPointerException
	 * for an arg with no name or value attribute.
	 */
	private Hashtable argHash = new Hashtable();
	private String stateId;

	//Key used to retrieve the default reply message type
	public static final String REPLY_MSG_TYPE = "/com/ec/frmw/mhm/REPLY_MSG_TYPE";

	public Object execute(Connection conn) throws
			BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();

		try {
			InitialContext ctx = new InitialContext();
			MessageBroker messageBroker = (MessageBroker) ctx.lookup(MessageBroker.
					JNDI_APP_NAME);

			IMessageDistribution msgDistr = (IMessageDistribution)ctx.lookup(MessageDistribution.JNDI_APP_NAME);

			// Each arg is either the method selector or a name/value pair; if several method args
			// are given, the last one wins.
			Iterator i = screenArgXML.elementIterator("arg");

			// With no method arg this stays empty and execution ends in the "undefined method"
			// exception.
			String method = "";
			String name;
			String value;

			String arglist = "";
			while (i.hasNext()) {

				Element param = (Element) i.next();

				if ("method".equalsIgnoreCase(param.attributeValue("name"))) {

					method = param.attributeValue("value");

				} else {

					name = param.attributeValue("name");
					value = param.attributeValue("value");
					argHash.put(name, value);
					arglist += name + " = " + value + ";";

				}

			}//while

			if (log.isDebugEnabled()) {
				log.debug(" Calling method: " + method);
				log.debug(" Args from screen: " + arglist);
				log.debug(eventDoc.asXML());
			}

			if ("journalResendInboundMessage".equalsIgnoreCase(method)) {


				// Only the first selected object is resent, because selectSingleNode returns the
				// first match.
				Element el = (Element) eventDoc.selectSingleNode("/data/object/property[@name='MESSAGE_ID']");
				String messageId = null;
				if(el==null){
					throw new BusinessActionExecuteException("No message id in row");
				}else{
					messageId = el.attributeValue("datavalue");
				}


				value=null;
				// The edited original text is optional; without an ORIG_MSG property, null is
				// passed to the broker.
				Element property = (Element) eventDoc.selectSingleNode("/data/object/property[@name='ORIG_MSG']");
				if (property!=null) value = property.attributeValue("datavalue");
				messageBroker.journalResendInboundMessage(messageId, value);


			} else if ("journalIssueAcknowledged".equalsIgnoreCase(method)) {


				log.debug("Excecuting journalIssueAcknowledged()");

				// Acknowledges the MESSAGE_ID of every selected object, not just the first.
				List list = eventDoc.selectNodes("/data/object/property[@name='MESSAGE_ID']");
				Element idProperty;
				String messageId;
				String debugmsg="";
				Iterator iter = list.iterator();
				while(iter.hasNext()){
					idProperty = (Element) iter.next();
					messageId = idProperty.attributeValue("datavalue");
					messageBroker.journalIssueAcknowledged(messageId);
					debugmsg += "Acknowledged: "+messageId+"\n";
				}


				if (log.isDebugEnabled()) log.debug(debugmsg);

			} else if ("journalReply".equalsIgnoreCase(method)) {


				log.debug("Excecuting journalReply()");

				String messageId;
				String subject;
				String originalMsg;
				String from;
				String fromDate;
				Element row;
				String msgCode = null;

				try {
					msgCode = CustomiseMgr.getCustomiseView().getProperty(REPLY_MSG_TYPE).getValueString();

					// A defined key with no value is turned into the same error as a missing key.
					if(msgCode==null) throw new FinderException("Key defined but no value exists");

				} catch (FinderException e) {
					log.error(e);
					throw new BusinessActionExecuteException("The key: "+REPLY_MSG_TYPE+" is not defined in system settings: "+e.getMessage());

				}


				//Lookup delegates
				InitialContext initialContext = new InitialContext();
				ECObjectEJB ecobjectEJB = (ECObjectEJB)initialContext.lookup(ECObjectEJB.JNDI_APP_NAME);
				Collection<ECObjectEntityPK> objectKeys=null;
				ECObjectEntityPK objectKey;
				String senderId = null;
				String msgId = null;

				// For each selected row a reply is built: the sender code resolves to a contact
				// object id, and the reply type code resolves to a message definition id, both
				// valid at the row's VALID_FROM date. Subject "Invoice" becomes "RE: Invoice", and
				// the body is the row's original message.
				List list = eventDoc.selectNodes("/data/object");
				Iterator iter = list.iterator();
				while(iter.hasNext()){
					// Reset for each row, so ids found for an earlier row never carry over when a
					// lookup returns no key.
					msgId=null;
					senderId=null;
					row = (Element) iter.next();
					messageId = row.selectSingleNode("property[@name='MESSAGE_ID']").valueOf("@datavalue");
					subject = row.selectSingleNode("property[@name='SUBJECT']").valueOf("@datavalue");
					from = row.selectSingleNode("property[@name='SENDER']").valueOf("@datavalue");
					fromDate = row.selectSingleNode("property[@name='VALID_FROM']").valueOf("@datavalue");
					originalMsg = messageBroker.getOriginalMessage(messageId);

					try {
						objectKeys = ecobjectEJB.findByObjectCode("MESSAGE_CONTACT", from, fromDate);
						// Only the first key found is used; with none, the id stays null.
						if(objectKeys.iterator().hasNext()){
							objectKey = objectKeys.iterator().next();
							senderId = objectKey.getObjectID();
						}
					} catch (EJBException e) {
						// An EJB failure in the lookup is reported as an undefined contact code
						// and stops any remaining rows.
						throw new BusinessActionExecuteException("This message contact code is not defined in EC: "+from);
					}

					try {
						objectKeys = ecobjectEJB.findByObjectCode("MESSAGE_DEFINITION", msgCode, fromDate);
						if(objectKeys.iterator().hasNext()){
							objectKey = objectKeys.iterator().next();
							msgId=objectKey.getObjectID();
						}
					} catch (EJBException e) {
						throw new BusinessActionExecuteException("The reply message code does not have an entry in message types: "+msgCode);
					}

					Message msg = new Message();

					Recipient to = new Recipient("TO", senderId, null);
					RecipientList rlist = new RecipientList();
					rlist.addRecipient(to);

					msg.getHeader().setRecipientList(rlist);
					msg.getHeader().setSubject("RE: "+subject);
					msg.getHeader().setPeriodFromDate(DateHelper.getNow());

					msg.setTypeId(msgId);
					msg.setBody(originalMsg);
					msg.setAcknowledged(false); //always reply manual

					msgDistr.sendMessage(msg);

				}


			} else if ("journalResendOutbound".equalsIgnoreCase(method)) {

				// The message id comes from a request parameter, while the delivery settings below
				// come from the first row of the event document.
				String msgId = userEvent.getParameter("RetrieveArgs.journal.MESSAGE_ID");


				Element el = (Element) eventDoc.selectSingleNode("/data/object/property[@name='PRIMARY_DELIVERY']");
				String primaryDelivery = el.attributeValue("datavalue");

				el = (Element) eventDoc.selectSingleNode("/data/object/property[@name='SECONDARY_DELIVERY']");
				String secondaryDelivery = el.attributeValue("datavalue");

				el = (Element) eventDoc.selectSingleNode("/data/object/property[@name='MESSAGE_FORMAT']");
				String format = el.attributeValue("datavalue");

				el = (Element) eventDoc.selectSingleNode("/data/object/property[@name='MANUAL']");
				String manual = el.attributeValue("datavalue");
				// Acknowledgement is turned off only when MANUAL is exactly "Y"; "N" or a
				// lowercase "y" gives true.
				boolean acknowledged = !manual.equals("Y");

				String origMsg = messageBroker.getOriginalMessage(msgId);
				// The stored original is parsed as an XML message document; a parse failure is
				// caught below and reported as status 2.
				Document xmlMsg = DocumentHelper.parseText(origMsg);

				//Parse xml => get message <- shouldnt be more than one
				Collection messages = MessageDocumentHelper.getMessage(xmlMsg);

				if(messages.size()<=0){
					throw new BusinessActionExecuteException("No messages found within the xml for message_id: "+msgId);
				}else{
					//Iterate through messages, and change delivery methods, + resend
					Message msg;
					Recipient r;
					Iterator iter = messages.iterator();
					while(iter.hasNext()){
						msg = (Message)iter.next();
						List<Recipient> rlist = msg.getHeader().getRecipientList().getToReceivers();
						// Exactly one TO receiver is required, because only that receiver's
						// delivery methods are overridden.
						if(rlist.size()>1) throw new BusinessActionExecuteException("More than one receiver defined for this message");
						if(rlist.size()==0) throw new BusinessActionExecuteException("No receiver defined for this message");

						if (log.isDebugEnabled()) {
							log.debug("Msg: " + msgId);
							log.debug("Delivery1: " + primaryDelivery);
							log.debug("Delivery2: " + secondaryDelivery);
							log.debug("Format: " + format);
							log.debug("Man Ack: " + manual);
						}

						r = rlist.iterator().next();
						// A null row value keeps the delivery setting already in the original
						// message.
						if(primaryDelivery!=null)r.setDeliveryMethod1(primaryDelivery);
						if(secondaryDelivery!=null)r.setDeliveryMethod2(secondaryDelivery);
						if(format!=null)msg.setFormatCode(format);
						msg.setAcknowledged(acknowledged);
						msgDistr.sendMessage(msg);
					}
				}


			} else {
				throw new BusinessActionExecuteException("undefined method: " + method);
			}

			// Reached only when the selected branch finished without exception.
			response.setStatusCode(0);

		} catch (NamingException e) {
			// All five catch blocks behave the same way: log, flatten line breaks and report
			// status 2 with the message text.
			log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');

			response.setStatusCode(2);
			response.setText(msg);
		} catch (EJBException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');

			response.setStatusCode(2);
			response.setText(msg);
		} catch (RemoteException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');

			response.setStatusCode(2);
			response.setText(msg);
		} catch (MessageException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');

			response.setStatusCode(2);
			response.setText(msg);
		} catch (DocumentException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			String msg = e.getMessage();
			msg = msg.replace('\n', ' ');
			msg = msg.replace('\r', ' ');

			response.setStatusCode(2);
			response.setText(msg);
		}

		return response;
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {

		super.init(userEvent);

		// The document holds the selected rows that every branch of execute reads.
		eventDoc = userEvent.getDocument();

		if (log.isDebugEnabled()) {
			try {
				log.debug("UserEvent xml = " +
						XMLFormatHelper.toXml(eventDoc));
			} catch (IOException e) {
				// Thrown only when debug logging is enabled and the document cannot be serialized.
				throw new UnableToMakeBusinessAction("Error parsing document");
			}
		}

		stateId = userEvent.getStateID();

	}
}
