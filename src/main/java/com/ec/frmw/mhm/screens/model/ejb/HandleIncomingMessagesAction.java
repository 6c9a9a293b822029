/*
 * Accepts or rejects each incoming message selected in the user event, using a MessageBroker found
 * through JNDI. The screen arg "action" picks the operation, and the MESSAGE_ID datavalues of the
 * event document give the messages, in document order. The outcome is reported as status 0, or as
 * status 2 with a one-line error text. A connection is opened only when the caller's is null or
 * closed, and only that connection is released.
 */
package com.ec.frmw.mhm.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Collectors;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;

/**
 * Business Action
 *
 */
public class HandleIncomingMessagesAction extends AbstractBusinessAction {

	private static final Logger log = Logger.getLogger(HandleIncomingMessagesAction.class);

	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();

		// Marks a connection opened here, so the finally block never releases one owned by the
		// caller.
		boolean localConn = false;
		try {
			if(conn == null || conn.isClosed()){
				conn = ConnectionFactory.getConnection();
				localConn = true;
			}

			InitialContext ctx = new InitialContext();

			MessageBroker messageBroker = (MessageBroker) ctx.lookup(MessageBroker.JNDI_APP_NAME);

			String action = getScreenArgXML().selectSingleNode("arg[@name='action']/@value").getStringValue();
			if ("accept".equals(action)) {
				log.debug("The Accept button is pressed.");

				// A failure on one id leaves the loop, so ids after it are not sent to the broker.
				for (final String messageId : this.getMessageIds()) {
					messageBroker.incomingAcceptMessage(messageId);
				}
			} else if ("reject".equals(action)) {
				log.debug("The Reject button is pressed.");

				for (final String messageId : this.getMessageIds()) {
					messageBroker.incomingRejectMessage(messageId);
				}
			} else {
				// BusinessActionExecuteException is not in the catch list, so an unknown action
				// leaves execute as an exception rather than status 2; finally still runs.
				throw new BusinessActionExecuteException("Unsupported action: " + action);
			}

			response.setStatusCode(0);
		} catch (SQLException | NamingException | EJBException | RemoteException | MessageException e) {
			log.error("Exception during handling of incoming message: " + e.getMessage(), e);
			// Falls back to the exception's string form when it has no message, and turns line
			// breaks into spaces, so "a\nb" becomes "a b".
			String msg = String.valueOf(e.getMessage() != null ? e.getMessage() : e).replace('\n', ' ').replace('\r', ' ');

			response.setStatusCode(2);
			response.setText(msg);
		} finally {
			if (localConn) {
				ConnectionFactory.cleanUp(conn);
			}
		}

		return response;
	}

	private List<String> getMessageIds() {
		final Document doc = this.getUserEvent().getDocument();

		// Collects the MESSAGE_ID value of every selected object; with no objects the list is
		// empty, nothing is processed and status 0 is still returned.
		final List<Attribute> messageIdAttrs = doc.selectNodes("/data/object/property[@name='MESSAGE_ID']/@datavalue");
		return messageIdAttrs.stream().map(attr -> attr.getValue()).collect(Collectors.toList());
	}

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		super.init(userEvent);
	}

}
