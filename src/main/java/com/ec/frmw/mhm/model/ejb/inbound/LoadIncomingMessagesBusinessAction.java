package com.ec.frmw.mhm.model.ejb.inbound;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.quartz.JobExecutionContext;

/**
 * This business action scans for new messages and enqueues them for further
 * processing.
 * 
 */
@SuppressWarnings("unchecked")
public class LoadIncomingMessagesBusinessAction extends AbstractBusinessAction {
	private static final String MSG_MESSAGE_ID = "message-id";
	private static final String MSG_USER_ID = "user-id";
	private JobExecutionContext jobExecutionContext;

	/**
	 * Entry point for scheduled runs. It keeps the Quartz context so that execute can stop before
	 * the next fire time. When the action starts through the plain UserEvent init,
	 * jobExecutionContext stays null and the loop runs until no messages are left.
	 */
	public void init(SchedulerUserEvent event) throws UnableToMakeBusinessAction {
		init((UserEvent) event);
		this.jobExecutionContext = event.getQuartzContext();
	}

	/**
	 * Returns the codes whose MESSAGE_HANDLING is 'SEMI', sorted and without duplicates. On a SQL
	 * or naming failure it logs and returns whatever was gathered, which may be empty.
	 */
	private Collection getSemiautomaticMessageTypes() {
		Set messageTypes = new TreeSet();
		String sql = "select d.CODE from ov_message_definition d "
				+ "where d.MESSAGE_HANDLING = 'SEMI' ";
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				String messageType = rs.getString("CODE");
				if (getLogger().isDebugEnabled())
					getLogger().debug(
							"Adding message type to semiautomatic message types: "
									+ messageType);
				messageTypes.add(messageType);
			}
		} catch (SQLException | NamingException e) {
			getLogger().fatal("Got an exception: " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return messageTypes;
	}

	private Collection getManualMessageTypes() {
		Set messageTypes = new TreeSet();
		// Rows whose MESSAGE_HANDLING is null match neither this query nor the SEMI one, because
		// != against null is never true in SQL.
		String sql = "select d.CODE from ov_message_definition d "
				+ "where d.MESSAGE_HANDLING != 'SEMI' and d.MESSAGE_HANDLING != 'AUTO' ";
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				String messageType = rs.getString("CODE");
				if (getLogger().isDebugEnabled())
					getLogger().debug(
							"Adding message type to manual message types: "
									+ messageType);
				messageTypes.add(messageType);
			}
		} catch (SQLException | NamingException e) {
			getLogger().fatal("Got an exception: " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return messageTypes;
	}

	/**
	 * Each pass enqueues only the first message of the current list and then fetches up to 100
	 * again. The loop ends when a fetch comes back empty, or when a scheduled run reaches its next
	 * fire time, if its trigger has one.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		try {
			InitialContext ctx = new InitialContext();
			// Retrieve the message broker.
			MessageBroker messageBroker = (MessageBroker) ctx
					.lookup(MessageBroker.JNDI_APP_NAME);
			// Determine what type of messages we are looking for.
			Collection manualMessageTypes = getManualMessageTypes();
			Collection semiautomaticMessageTypes = getSemiautomaticMessageTypes();
			// Get the messages.
			Iterator incomingMessagesIterator = messageBroker
					.getIncomingMessages(manualMessageTypes,
							semiautomaticMessageTypes, 100).iterator();
			// Enqueue the messages.
			try (InboundQueue queue = new InboundQueue().connect()) {
				// The JMS message.
				MapMessage msg;
				// Keep looking for all incoming messages.
				while (incomingMessagesIterator.hasNext() && (jobExecutionContext == null || jobExecutionContext.getNextFireTime() == null || jobExecutionContext.getNextFireTime().getTime() > System.currentTimeMillis())) {
					// Retrieve the message.
					String messageId = (String) incomingMessagesIterator.next();
					// Get the user id.
					String userId = ECSessionContext.getUserId();
					// The user id is read from the session context for every message, at send
					// time.
					if (getLogger().isDebugEnabled())
						getLogger().debug("Enqueuing message " + messageId);
					// Create message.
					msg = queue.createMapMessage();
					msg.setString(MSG_MESSAGE_ID, messageId);
					msg.setString(MSG_USER_ID, userId);
					// Send and audit the message.
					queue.send(msg);
					// The status is set only after send succeeds. If this call throws, the JMS
					// message has already gone out.
					messageBroker.setMessageStatus(messageId, "QUEUED", "The message was enqueued by user " + userId);
					// Show the user what got enqueued.
					String responseText = response.getText();
					// The first entry has no leading newline; later entries are appended one per
					// line.
					if (responseText != null)
						response.setText(responseText
								+ "\nMessage enqueued: "
								+ messageId);
					else
						response.setText("Message enqueued: " + messageId);
					// Keep looking for more messages.
					incomingMessagesIterator = messageBroker.getIncomingMessages(
							manualMessageTypes, semiautomaticMessageTypes, 100)
							.iterator();
				}
			}
			return response;
		} catch (EJBException | NamingException | MessageException | JMSException e) {
			getLogger().error("Got an exception: " + e.getMessage(), e);
			// The cause is logged above; only its message text goes into the new exception.
			throw new BusinessActionExecuteException(e.getMessage());
		}
	}

}
