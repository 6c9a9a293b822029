/*
 * Implements the message broker interface by reading and writing the broker tables (z_msg_in,
 * z_msg_out) and the journal sources (z_msg_journal, mhm_msg) directly over JDBC. Each database
 * method takes its own connection from ConnectionFactory, runs its statements and hands everything
 * back to ConnectionFactory.cleanUp in a finally block. SQL, naming and IO failures are logged and
 * mostly rethrown as MessageException. Outbound posting inserts one row per recipient with empty
 * LOBs, then locks that row with select for update and streams the message text and attachment
 * into it; each new id comes from getNextAvailableMessageID before its insert. Status, accept,
 * reject and acknowledge calls update rows in place, list queries become dom4j documents through
 * ResultSetToXMLConverter, and mapping calls are handed to ValueMapping. The only state kept
 * between calls is the response field and a static call counter.
 */
package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.sql.ResultSetToXMLConverter;
import com.ec.frmw.mhm.model.ejb.IMessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageDocumentHelper;
import com.ec.frmw.mhm.model.ejb.MessageEnvelope;
import com.ec.frmw.mhm.model.ejb.MessageEnvelopeAddress;
import com.ec.frmw.mhm.model.ejb.MessageEnvelopeAttachment;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.oracle.fileexchange.DatabaseHelper;
import com.ec.frmw.mhm.model.ejb.outbound.MalformedMessageException;
import com.ec.frmw.mhm.model.ejb.outbound.MessageAttachment;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Mockup implementation of the message broker that works directly
 * on the message broker tables.
 */
public class MessageBrokerMockup implements IMessageBroker {

	/**
	 * Holds the column values of one z_msg_out row while postMessages builds it. A fresh record is
	 * made for each recipient, so values never carry over between addresses. The defaults
	 * (revision 0, status PREPARED) are what gets bound when the draft supplies nothing better.
	 * The date fields hold text that the insert converts with to_date.
	 */
	private class OutboundMessageRecord {
		private String messageId;
		private String externalRef;
		private String priority;
		private String receivedDate;
		private String messageType;
		private String subject;
		private String sender;
		private String recipient;
		private String validFrom;
		private String validTo;
		private String revision = "0";
		private String deliveryMethod1;
		private String deliveryAddress1;
		private String deliveryMethod2;
		private String deliveryAddress2;
		private String derivedFrom;
		private String acknowledged = "N";
		private String status = "PREPARED";
		
		/**
		 * message holds the draft's XML text and stays null when the draft is missing, which makes
		 * postMessages skip the MESSAGE_ORIGINAL write. attachment stays null when the envelope
		 * has none, and then neither the name nor the ATTACHMENT blob is written.
		 */
		private String message;
		private MessageEnvelopeAttachment attachment;
	}
	

	/**
	 * Per-instance response. On the failure paths of postMessages, and on the IO failure paths of
	 * setMessageStatus and journalResendInboundMessage, its status code is set to 2 and its text
	 * to the failure message with line breaks turned into spaces.
	 */
	private UserEventResponse response = new UserEventResponse();
	
	/**
	 * Query for incomingGetMessages. Parameter 1 is matched with LIKE against MSG_TYPE and
	 * parameter 2 against SENDER, so both may carry % wildcards. Only rows with status ACCEPTED
	 * are returned, whatever their acknowledgement.
	 */
	private final static String SQL_INCOMING_MESSAGES = 
		"select MESSAGE_ID, RECEIVED_DATE,MSG_TYPE,SUBJECT, " +
		"SENDER,RECIPIENT,VALID_FROM,VALID_TO, " +
		"REVISION,ACKNOWLEDGED,EXTERNAL_REF " +
		"from z_msg_in " +
		"where MSG_TYPE LIKE ? " +
		"AND SENDER LIKE ? " +
		"AND STATUS='ACCEPTED'";
	
	private final static Logger log = Logger.getLogger(MessageBrokerMockup.class);

	/**
	 * Derives the next id as one more than the highest MESSAGE_ID in z_msg_journal, on a
	 * connection of its own. NVL turns an empty journal into 0, so the first id is 1; a journal
	 * whose highest id is 41 gives 42. The initial "1" is returned only if the query yields no
	 * row. The id is returned as text.
	 */
	private String getNextAvailableMessageID() 
		throws SQLException, NamingException
	{
		String messageId = "1";
		String messageNoSQL = "select NVL(MAX(MESSAGE_ID), 0) +1 from z_msg_journal";
		
		Connection con = null;
		Statement st = null;
		ResultSet rs = null;
		
		try {
			con = ConnectionFactory.getMessageBrokerConnection();
			st = con.createStatement();
			rs = st.executeQuery(messageNoSQL);
			
			if (rs.next()) {
				messageId = rs.getString(1);
				if (log.isDebugEnabled())
					log.debug("The next available messageId is:" + messageId);
			}
		}
		finally {
			// This is in the finally block, so it runs whether the query succeeds or throws.
			ConnectionFactory.cleanUp(con, st, rs);
		}
		
		return messageId;
	}
	
	
	/**
	 * Posts messages for one or more recipients. Only one message may be
	 * posted per recepient. The documents are identified by the recipient
	 * of one or more addresses
	 */
	public void postMessages(MessageEnvelope messages)
		throws  MessageException
	{
		log.info("The method postMessages was called.");
		
		// Nineteen placeholders, bound below in this order. The three to_date calls expect
		// RECEIVED_DATE, VALID_FROM and VALID_TO as text shaped like year-month-day, a literal T,
		// then hour:minute:second. The three CLOB columns and the BLOB start empty so their
		// content can be streamed in afterwards through the row locked with select for update.
		final String SQL_POST_MESSAGES = // Divided for readability
			"insert into z_msg_out " +
			"(MESSAGE_ID, " +
			"EXTERNAL_REF, " +
			"PRIORITY, " +
			"STATUS, " +
			"RECEIVED_DATE, " +
			"MSG_TYPE, " +
			"SUBJECT, " +
			"SENDER, " +
			"RECIPIENT, " +
			"VALID_FROM, " +
			"VALID_TO, " +
			"REVISION, " +
			"ACKNOWLEDGED, " +
			"DERIVED_FROM, " +
			"MESSAGE_ORIGINAL, " +
			"MESSAGE_CONVERTED, " +
			"LOG, " +
			"DELIVERY_METHOD_1, " +
			"DELIVERY_ADDRESS_1, " +
			"DELIVERY_METHOD_2, " +
			"DELIVERY_ADDRESS_2, " +
			"ATTACHMENT_NAME, " +
			"ATTACHMENT)" +
			"  " +
			"VALUES (?,?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?" +
			",to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
			",to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
			",?,?,?,empty_clob()" +
			",empty_clob()" +
			",empty_clob()" +
			",?,?,?,?,?" +
			",EMPTY_BLOB())";
		
		// Debug-only dump of every draft and attachment before anything is written. It walks the
		// same address list as the insert loop but changes no state.
		if (log.isDebugEnabled()) {
			Iterator it = messages.getAddressList().iterator();
			while (it.hasNext()) {
				MessageEnvelopeAddress address = (MessageEnvelopeAddress) it.next();
				Document messageDocument = messages.getMessageDraft(address);
				
				log.debug("Message to be sent to: " + address.getContactName());
				log.debug("-----------------------------------------------------------------");
				
				if (messageDocument == null)
					log.debug("!!! The message is NULL !!!");
				else
					log.debug(messageDocument.asXML());
				
				log.debug("-----------------------------------------------------------------");
			}
			
			log.debug("Message Attachment");
			log.debug("-----------------------------------------------------------------");
			it = messages.getAttachmentList().iterator();
			while (it.hasNext()) {
				MessageEnvelopeAttachment attachment = (MessageEnvelopeAttachment) it.next();
				log.debug(attachment.getFileName() + " " + attachment.getContent().length + " bytes.");
			}
			log.debug("-----------------------------------------------------------------");
		}
		
		Connection con = null;
		PreparedStatement pstm = null;
		
		try {
			// One connection and one prepared insert serve every recipient. Parameters are rebound
			// for each address before executeUpdate, while the LOB writes use short-lived
			// statements on the same connection.
			con = ConnectionFactory.getMessageBrokerConnection();
			pstm = con.prepareStatement(SQL_POST_MESSAGES);

			Iterator it = messages.getAddressList().iterator();
			while (it.hasNext()) {
				MessageEnvelopeAddress address =
					(MessageEnvelopeAddress) it.next();
				Document messageDocument = messages.getMessageDraft(address);
				
				OutboundMessageRecord record = new OutboundMessageRecord();
				// A new id is queried for each recipient before that recipient's row is inserted.
				// The same id is used afterwards to find the row again for the CLOB and BLOB
				// writes.
				record.messageId = getNextAvailableMessageID();
				// externalRef and receivedDate come from the envelope, so every row of one call
				// shares them; recipient is the address's contact code.
				record.externalRef = messages.getMessageNo();
				record.receivedDate = messages.getReceivedDate();
				record.recipient = address.getContactCode();
				
				// We're assuming that there is only a single
				// attachment, which is attached to all messages
				if (messages.getAttachmentList().size() > 0)
					record.attachment = messages.getAttachmentList().iterator().next();
				
				// A missing draft still produces a row with status ERROR, no message text,
				// revision 0, and null type, subject, sender and delivery fields. An attachment,
				// if present, is still written into that row.
				if (messageDocument == null) {
					record.status = "ERROR";
				}
				else {
					// Lets extract data from the message itself
					MessageDocumentHelper mdh = new MessageDocumentHelper(messageDocument);
					// Each value is read from entry 1 of the draft. sender is the CompanyNumber
					// attribute of the element that getSender returns.
					record.priority = mdh.getPriority(1);
					record.messageType = mdh.getMessageType(1);
					record.subject = mdh.getSubject(1);
					record.sender = mdh.getSender(1).attributeValue("CompanyNumber");
					record.validFrom = mdh.getPeriodFrom(1);
					record.validTo = mdh.getPeriodTo(1);
					// A blank or missing revision falls back to 0 because the value is later bound
					// through Integer.parseInt. Non-numeric text throws NumberFormatException,
					// which none of this method's catch blocks handle.
					record.revision = mdh.getRevision(1);
					if (record.revision == null || record.revision.length() == 0)
						record.revision = "0";

					// Only the first two delivery methods of the address fill the two column
					// pairs, and a missing one leaves its pair null. For an address with methods
					// A, B and C, A goes to pair 1, B goes to pair 2 and C is not stored.
					Iterator deliveryMethodIterator = address.getDeliveryMethodList().iterator();
					if (deliveryMethodIterator.hasNext()) {
						MessageEnvelopeAddress.DeliveryMethod deliveryMethod =
							(MessageEnvelopeAddress.DeliveryMethod) deliveryMethodIterator.next();
						
						record.deliveryMethod1 = deliveryMethod.getProtocol();
						record.deliveryAddress1 = deliveryMethod.getAddress();
					}
					if (deliveryMethodIterator.hasNext()) {
						MessageEnvelopeAddress.DeliveryMethod deliveryMethod =
							(MessageEnvelopeAddress.DeliveryMethod) deliveryMethodIterator.next();
						
						record.deliveryMethod2 = deliveryMethod.getProtocol();
						record.deliveryAddress2 = deliveryMethod.getAddress();
					}
					// An empty string is bound for DERIVED_FROM, which Oracle stores as NULL.
					record.derivedFrom = "";
					
					// The XML text is kept for the CLOB write after the insert; it is not part of
					// the insert itself.
					record.message = messageDocument.asXML();
				}
				
				// Insert with existing data, and go ahead and apply the message and/or the attachment				
				
		    	if (log.isDebugEnabled()) {
		    		log.debug("Inserting with sql: " + SQL_POST_MESSAGES);
					log.debug("With Parameters :");
					log.debug("messageId : " + record.messageId);
					log.debug("externalRef : " + record.externalRef);
					log.debug("priority : " + record.priority);
					log.debug("receivedDate : " + record.receivedDate);
					log.debug("messageType : " + record.messageType);
					log.debug("subject : " + record.subject);
					log.debug("sender : " + record.sender);
					log.debug("recipient : " + record.recipient);
					log.debug("revision : " + record.revision);
					log.debug("acknowledged : "+ record.acknowledged);
					log.debug("delivery method 1 : "+ record.deliveryMethod1);
					log.debug("delivery method 2 : "+ record.deliveryMethod2);
					log.debug("derivedFrom : "+ record.derivedFrom);
					log.debug("Done Writing the parameter list");
		    	}
				
				// And now for the binding, one at a time
				int i=1;
				// Binding order must follow the column list of the insert, with i running from 1
				// to 19. ACKNOWLEDGED is bound as the literal N, the same value as the record
				// default.
				pstm.setString(i++, record.messageId);
				pstm.setString(i++, record.externalRef);
				pstm.setString(i++, record.priority);
				pstm.setString(i++, record.status);
				pstm.setString(i++, record.receivedDate);
				pstm.setString(i++, record.messageType);
				pstm.setString(i++, record.subject);
				pstm.setString(i++, record.sender);
				pstm.setString(i++, record.recipient);
				pstm.setString(i++, record.validFrom);
				pstm.setString(i++, record.validTo);
				pstm.setInt(i++, Integer.parseInt(record.revision));
				pstm.setString(i++, "N");
				pstm.setString(i++, record.derivedFrom);
				pstm.setString(i++, record.deliveryMethod1); 
				pstm.setString(i++, record.deliveryAddress1);
				pstm.setString(i++, record.deliveryMethod2);
				pstm.setString(i++, record.deliveryAddress2);
				// The attachment name is bound only when an attachment exists; otherwise the
				// column gets NULL.
				if (record.attachment == null)
					pstm.setString(i++, null);
				else
					pstm.setString(i++, record.attachment.getFileName());
					
				// The row must exist before the LOB writes below, because they find it by message
				// id. If the insert fails, the SQLException skips those writes and all remaining
				// recipients.
				int updatedRows = pstm.executeUpdate();
				log.debug("Number of updated rows" + updatedRows);
				
				// Attempt now to write back the contents of the message, if any
				if (record.message != null) {
					PreparedStatement messageStmt = null;
					ResultSet messageRs = null;
					try {
						// The empty CLOB inserted above is reopened through a locking select so
						// that a character stream can be opened on it. Writing starts at position
						// 1, so the whole draft replaces the empty value.
						String sql = "select message_original from z_msg_out where message_id = ? for update";
						messageStmt = con.prepareStatement(sql);
						messageStmt.setString(1, record.messageId);
						messageRs = messageStmt.executeQuery();
				
						// At most one row is expected for the id. If several rows shared it, the
						// text would be written into each of them.
						while(messageRs.next()) {
							Writer messageWriter = null;
							try {
								log.debug("Streaming the message to the message broker");
								
								Clob clob = messageRs.getClob("MESSAGE_ORIGINAL");
								messageWriter = clob.setCharacterStream(1);
								messageWriter.write(record.message);
							}
							catch ( IOException e ) {
								// An IO failure while streaming records status 2 and the flattened
								// message on the response. It then leaves the method through
								// MalformedMessageException, which ends the loop over recipients.
								log.error("Got an exception: " +e.getMessage(), e);
								String mesg = e.getMessage();
								mesg = mesg.replace('\n', ' ');
								mesg = mesg.replace('\r', ' ');
								response.setStatusCode(2);
								response.setText(mesg);
								throw new MalformedMessageException(e);
							}
							finally {
								// The writer is closed even after a write failure. An IOException
								// thrown by close reaches the method's outer IOException catch.
								if (messageWriter != null) {
									messageWriter.close();
								}
							}
						}
					}
					finally {
						ConnectionFactory.cleanUp(messageStmt, messageRs);
					}
				} // message contents
				
				// The stuff about the attachment goes here
				if (record.attachment != null) {
					PreparedStatement attachmentStmt = null;
					ResultSet attachmentRs = null;
					try {
						// Same locking pattern for the BLOB. The first attachment's bytes are
						// written from position 1 into this recipient's row, so every recipient
						// row holds its own copy.
						String sql = "select attachment from z_msg_out where message_id = ? for update";
						attachmentStmt = con.prepareStatement(sql);
						attachmentStmt.setString(1, record.messageId);
						attachmentRs = attachmentStmt.executeQuery();

						while(attachmentRs.next()) {
							OutputStream attachmentOutputStream = null;
							try {
								Blob blob = attachmentRs.getBlob("ATTACHMENT");
								attachmentOutputStream = blob.setBinaryStream(1);
								log.debug("Streaming the attachement to the message broker");
								attachmentOutputStream.write(record.attachment.getContent());
							}
							catch ( IOException e ) {
								log.error("Got an exception: " +e.getMessage(), e);
								String mesg = e.getMessage();
								mesg = mesg.replace('\n', ' ');
								mesg = mesg.replace('\r', ' ');
								response.setStatusCode(2);
								response.setText(mesg);
								throw new MalformedMessageException(e);
							}
							finally {
								if (attachmentOutputStream != null) {
									attachmentOutputStream.close();
								}
							}
						}
					}
					finally {
						ConnectionFactory.cleanUp(attachmentStmt, attachmentRs);
					}
				}
			}
		}
		catch (SQLException sqe) {
			// Each failure type is logged, flattened to one line by replacing CR and LF with
			// spaces, recorded on the response with status 2, and rethrown as MessageException
			// with the flattened text and the cause. Rows already inserted for earlier recipients
			// are not removed here.
			log.error("Got an exception: " + sqe.getMessage(), sqe);
			String mesg = sqe.getMessage();
			mesg = mesg.replace('\n', ' ');
			mesg = mesg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(mesg);			
			throw new MessageException(mesg, sqe);
		}
		catch (NamingException nme) {
			log.error("Got an exception: " + nme.getMessage(), nme);
			String mesg = nme.getMessage();
			mesg = mesg.replace('\n', ' ');
			mesg = mesg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(mesg);
			throw new MessageException(mesg, nme);
		}
		catch (IOException ioe) {
			log.error("Got an exception: " + ioe.getMessage(), ioe);
			String mesg = ioe.getMessage();
			mesg = mesg.replace('\n', ' ');
			mesg = mesg.replace('\r', ' ');
			response.setStatusCode(2);
			response.setText(mesg);
			throw new MessageException(mesg, ioe);
		}
		finally {
			// Only the connection and the insert statement are left to release; the LOB statements
			// were released in their own finally blocks.
			ConnectionFactory.cleanUp(con, pstm, null);
		}
	}
	
	/**
	 * Searches for a message based on type, sender, acknowledgement.
	 */
	public Collection getIncomingMessages(
		Collection manualMessageTypes,
		Collection semiautomaticMessageTypes,
		int maxEntries)
		throws MessageException {
		log.info("The getIncomingMessages method was called.");

		// Only message ids are collected, as strings, in the order the query returns them.
		Collection incomingMessages = new LinkedList();
		
		// Three branches joined with union all, each limited to status ACCEPTED. AUTO types are
		// returned at once, SEMI types only when revision is 0 or the message was acknowledged,
		// and every other handling mode only when acknowledged. Types missing from
		// ov_message_definition never appear. The final order by applies to the whole union, so
		// priority and then received date decide the order across all three branches.
		String sql
			= "select message_id, PRIORITY, RECEIVED_DATE " +
			  "  from z_msg_in t " +
			  "where " +
			  "     MSG_TYPE IN ( " +							// Auto messages
			  "             select d.CODE from ov_message_definition d where d.MESSAGE_HANDLING = 'AUTO' " +
			  "    ) and status = 'ACCEPTED' " +
			  "union all " +
			  "select message_id, PRIORITY, RECEIVED_DATE " +
			  " from z_msg_in t " +
			  "where " +
			  "     MSG_TYPE IN ( " +							// Semiautomatic messages
			  "             select d.CODE from ov_message_definition d where d.MESSAGE_HANDLING = 'SEMI' " +
			  "    ) and (revision = 0 or acknowledged = 'Y') and status = 'ACCEPTED' " +
			  "union all " +
			  "select message_id, PRIORITY, RECEIVED_DATE " + 
			  " from z_msg_in t " +
			  "where " +
			  "     MSG_TYPE IN ( " +							// Other messages
			  "             select d.CODE from ov_message_definition d where d.MESSAGE_HANDLING != 'SEMI' and d.MESSAGE_HANDLING != 'AUTO' " +
			  "    ) and acknowledged = 'Y' and status = 'ACCEPTED' " +
			  "order by PRIORITY, RECEIVED_DATE ";
		
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		
		try {

			conn = ConnectionFactory.getMessageBrokerConnection();
			st = conn.createStatement();
			
			rs = st.executeQuery(sql);
			// rs.next() is evaluated before the count check, so the cursor moves once past the
			// last row kept. A maxEntries of 0 or less returns an empty list; maxEntries 3 with
			// five matching rows returns the first three ids.
			for (int cnt=0; rs.next() && cnt < maxEntries; cnt ++) {

				String messageId = rs.getString("MESSAGE_ID");
				if (log.isDebugEnabled())
					log.debug("Adding message to incoming messages: " + messageId);
				incomingMessages.add(messageId);
			}
			
		}
		catch (SQLException sqle) {
			// The log level here is fatal, but the caller still gets a MessageException with the
			// original message and cause.
			log.fatal("Got an exception: " + sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}
		catch (NamingException ne) {
			log.fatal("Got an exception: " + ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}
		finally {
			ConnectionFactory.cleanUp(conn, st, rs);			
		}
				
		return incomingMessages;
	}
	
	/**
	 * Gets the converted message from the message broker.
	 */
	public String getConvertedMessage(String messageId)
		throws MessageException, EJBException
	{
		log.info("The getConvertedMessage method was called.");
		String content = null;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getMessageBrokerConnection();
			st = conn.prepareStatement(
				"select MESSAGE_CONVERTED from z_msg_journal where message_id = ?");
			st.setString(1, messageId);
			rs = st.executeQuery();
			// Only the first row for the id is read; any further row with the same id is ignored.
			if (rs.next()) {
				Clob clob = rs.getClob("MESSAGE_CONVERTED");
				Reader reader = clob.getCharacterStream();
				// The whole CLOB is read into memory in 4096-character chunks, and read returns -1
				// at the end. No row yields null; an SQL, naming or IO failure reaches the caller.
				char[] charBuf = new char[4096];
				int readLen = 0;
				StringWriter w = new StringWriter();
				while((readLen = reader.read(charBuf)) >= 0) {
					w.write(charBuf,0,readLen);
				}
				reader.close();
				content = w.toString();
			}
		}catch (SQLException sqle) {
			log.error("Got an exception " +sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}catch (NamingException ne) {
			log.error("Got an exception " + ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}catch (IOException ioe) {
			log.error("Got an exception " + ioe.getMessage(), ioe);
			throw new MessageException(ioe.getMessage(), ioe);
		}
		finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return content;
	}

	/**
	 * Gets the original message from the broker.
	 */
	public String getOriginalMessage(String messageId)
		throws MessageException, EJBException
	{
		log.info("The getOriginalMessage method was called.");
		String content = null;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getMessageBrokerConnection();
			// Same read as getConvertedMessage, but for MESSAGE_ORIGINAL, the column that
			// postMessages and journalResendInboundMessage fill. No matching row returns null, and
			// the CLOB is copied in 4096-character chunks until read returns -1.
			st = conn.prepareStatement(
				"select MESSAGE_ORIGINAL from z_msg_journal where message_id = ?");
			st.setString(1, messageId);
			rs = st.executeQuery();
			if (rs.next()) {
				Clob clob = rs.getClob("MESSAGE_ORIGINAL");
				Reader reader = clob.getCharacterStream();
				char[] charBuf = new char[4096];
				int readLen = 0;
				StringWriter w = new StringWriter();
				while((readLen = reader.read(charBuf)) >= 0) {
					w.write(charBuf,0,readLen);
				}
				reader.close();
				content = w.toString();
			}
		}catch (SQLException sqle) {
			log.error("Got an exception " + sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}catch (NamingException ne) {
			log.error("Got an exception " +ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}catch (IOException ioe) {
			log.error("Got an exception " + ioe.getMessage(), ioe);
			throw new MessageException(ioe.getMessage(), ioe);
		}
		finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return content;
	}

	/**
	 * set message status and insert log text 
	 */
	public void setMessageStatus(String messageId, String status, String text)
		throws MessageException, EJBException
	{
		log.info("The setMessageStatus method was called [" + messageId + "] [" + status + "] [" + text + "].");
		Connection con = null;
		PreparedStatement messageStmt = null;
		ResultSet messageRs = null;
		
		try {
			con = ConnectionFactory.getMessageBrokerConnection();			
			// The direction stored in z_msg_journal decides which table is updated. An unknown id
			// is only logged as a warning, and the method returns without an error or any change.
			messageStmt = con.prepareStatement(
				"select direction from z_msg_journal where message_id = ?");
			messageStmt.setString(1, messageId);
			messageRs = messageStmt.executeQuery();
			
			if (!messageRs.next())
			{
				log.warn("The message " + messageId + " was not found in the z_msg_journal view.");
				return;
			}
			
			// Only the exact value "IN" selects z_msg_in; any other value, including null, updates
			// z_msg_out.
			String direction = messageRs.getString("DIRECTION");
			// The first result set and statement are closed here because the variables are reused
			// for the updates. cleanUp in the finally block only sees the last objects assigned to
			// them.
			messageRs.close();
			messageStmt.close();

			if ("IN".equals(direction)) {
				messageStmt = con.prepareStatement("update z_msg_in set status = ? where message_id = ?");
				messageStmt.setString(1, status);
				messageStmt.setString(2, messageId);								
				messageStmt.executeUpdate();
				messageStmt.close();
			}
			else {
				messageStmt = con.prepareStatement("update z_msg_out set status = ? where message_id = ?");
				messageStmt.setString(1, status);
				messageStmt.setString(2, messageId);								
				messageStmt.executeUpdate();
				messageStmt.close();
			}
			
			
			// When log text is given, the status update is issued a second time, and the row is
			// then locked with select for update so the LOG CLOB can be appended. With null text
			// only the single status update above runs.
			if (text != null) {
				if ("IN".equals(direction)) {
					messageStmt = con.prepareStatement("update z_msg_in set status = ? where message_id = ?");
					messageStmt.setString(1, status);
					messageStmt.setString(2, messageId);								
					messageStmt.executeUpdate();
					messageStmt.close();
					
					messageStmt = con.prepareStatement("select status, log from z_msg_in where message_id = ? for update");
				}
				else
				{
					messageStmt = con.prepareStatement("update z_msg_out set status = ? where message_id = ?");
					messageStmt.setString(1, status);
					messageStmt.setString(2, messageId);								
					messageStmt.executeUpdate();
					messageStmt.close();
					
					messageStmt = con.prepareStatement("select status, log from z_msg_out where message_id = ? for update");
				}
							
				messageStmt.setString(1, messageId);
				messageRs = messageStmt.executeQuery();
		
				while(messageRs.next()) {
					Writer logWriter = null;
					try {
						log.debug("Appending log in the message broker for " + direction + " message " + messageId);
						Clob clob = messageRs.getClob("LOG");
						// Writing at length + 1 appends after the existing log. A log of 120
						// characters gets the new text from position 121, and an empty log from
						// position 1. Each entry ends with a newline.
						logWriter = clob.setCharacterStream(clob.length() + 1);
						logWriter.write(text + "\n");
					}
					catch ( IOException e ) {
						// An IO failure during the append sets status 2 on the response and leaves
						// through MalformedMessageException. The status updates before it have
						// already been executed.
						log.error("Got an exception: " +e.getMessage(), e);
						String mesg = e.getMessage();
						mesg = mesg.replace('\n', ' ');
						mesg = mesg.replace('\r', ' ');
						response.setStatusCode(2);
						response.setText(mesg);
						throw new MalformedMessageException(e);
					}
					finally {
						if (logWriter != null) {
							logWriter.close();
						}
					}
				}
			}
			
		}catch ( SQLException sqle ) {
			// These catches log at warn without the stack trace, and the message they rethrow
			// carries the prefix as well as the cause.
			log.warn("Got an error setting message status: " + sqle.getMessage());
			throw new MessageException("Got an error setting message status: " + sqle.getMessage(), sqle);
		} catch ( NamingException ne ) {
			log.warn("Got an error setting message status: " + ne.getMessage());
			throw new MessageException("Got an error setting message status: " + ne.getMessage(), ne);
		} catch ( IOException e ) {
			log.warn("Got an error setting message status: " + e.getMessage());
			throw new MessageException("Got an error setting message status: " + e.getMessage(), e);
		}finally {
			ConnectionFactory.cleanUp(con, messageStmt, messageRs);
		}

	}

	/**
	 * Searches the message journal by period, validity, direction, status,
	 * sender, recipient, subject and type.
	 */
	public Document journalGetMessages(String periodFrom, String periodTo, String validFrom, String validTo, String direction, String status, String sender, String recipient, String subject, String type, String derivedFrom) throws MessageException, EJBException {

		log.info("The journalGetMessages method was called.");
		
		// Dates are parsed as year-month-day. DateFormat.parse needs only a leading match, so the
		// defaults below that carry a time part parse to midnight of their date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date datumFrom = new Date();
		Date datumTo = new Date();
		Date validfrom = new Date();
		Date validto = new Date();

		try {
			datumFrom = dateFormat.parse(periodFrom);
			// End dates are moved one day later, so the strict < on
			// RECEIVED_DATE and VALID_FROM compares against the midnight after the given date.
			// periodFrom and periodTo are required. An unparsable value becomes a MessageException.
			datumTo = new Date(dateFormat.parse(periodTo).getTime() + DatabaseHelper.MILLISECONDS_PER_DAY);
			// A blank validFrom widens the window to the earliest default date and a blank validTo
			// to the latest one. Only a given validTo is moved one day later, like periodTo.
			if (validFrom != null && !"".equals(validFrom))
				validfrom = dateFormat.parse(validFrom);
			else
				validfrom = dateFormat.parse("0001-01-01T00:00:00");
			if (validTo != null && !"".equals(validTo))
				validto = new Date(dateFormat.parse(validTo).getTime() + DatabaseHelper.MILLISECONDS_PER_DAY);
			else
				validto = dateFormat.parse("9999-12-31T00:00:00");
		}catch (ParseException pe) {
			log.error("Got an exception: " + pe.getMessage(), pe);
			throw new MessageException(pe.getMessage(), pe);
		}

		// Base select over mhm_msg, with DIRECTION turned from I/O into IN/OUT.
		// getDerivedOnlyQuery repeats this column list, so the two must stay aligned for the union
		// to work.
		String sql
			= "SELECT CASE DIRECTION " +
			  "WHEN 'I' then 'IN' " +
			  "WHEN 'O' then 'OUT' " +
			  "END as DIRECTION, " +
			  "RECEIVED_DATE, " +
			  "LOADED_DATE, " +
			  "MSG_TYPE, " +
			  "SUBJECT, " +
			  "STATUS, " +
			  "SENDER, " +
			  "RECIPIENT, " +
			  "VALID_FROM, " +
			  "VALID_TO, " +
			  "REVISION, " +
			  "TRANSPORT, " +
			  "MESSAGE_ID, " +
			  "DERIVED_FROM, " +
			  "EXTERNAL_REF, EC_SYSTEM_REF " +
			  "from mhm_msg ";

		// derivedFrom Y, in any letter case, wraps the base select plus the derived-only tail in a
		// subquery, so the filters and ordering appended below apply to the unioned rows. Any
		// other value, including null, leaves the plain select.
		if ( null!= derivedFrom && "Y".equalsIgnoreCase(derivedFrom) ){
			sql = "SELECT * FROM (" + sql + getDerivedOnlyQuery() + ")";

		}

				
		// Status, direction, type, sender, recipient and subject use LIKE with the bound text, and
		// sender, recipient and subject also accept NULL columns. A row passes the date test if it
		// was received in [periodFrom, periodTo + 1 day), or if its validity overlaps the window:
		// VALID_TO on or after validFrom and VALID_FROM before validTo.
		sql = sql + " where " +
			  "STATUS like ? and " +
			  "DIRECTION like ? and " +
			  "( SENDER like ? OR SENDER is NULL) and " +
			  "( RECIPIENT like ? or RECIPIENT is NULL) and " +
			  "( SUBJECT like ? OR SUBJECT IS NULL) and " +
			  "MSG_TYPE like ? and " +
			  "((RECEIVED_DATE >= ?  and " + 
			  "RECEIVED_DATE < ?)  OR " + 
			  "((VALID_TO >= ? and VALID_FROM <?)))";

		// Newest first. Within the same received date, ERROR rows come before NOTLOADED rows and
		// then all others, with message_id breaking ties.
		sql = sql + " order by " +
			  "RECEIVED_DATE DESC, " +
			  "CASE STATUS WHEN 'ERROR' THEN '1' WHEN 'NOTLOADED' THEN '2' ELSE '3' END, " +
			  "message_id";
			  		
		Document journalDoc = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {

			con = ConnectionFactory.getMessageBrokerConnection();

			stmt = con.prepareStatement(sql);
			int param = 1;
			// status is bound as given, so the caller supplies the pattern, such as % for all. A
			// null status matches no row, because LIKE NULL is never true.
			stmt.setString(param++, status);
			// The first character and % are bound, so "IN" binds "I%": it matches the raw mhm_msg
			// column of the plain query and the IN of the wrapped derived query. An empty direction
			// throws StringIndexOutOfBoundsException.
			stmt.setString(param++, direction.substring(0,1) + "%");
			// An empty sender, recipient or subject becomes %, which matches any value. A null
			// argument throws NullPointerException before the query runs.
			stmt.setString(param++, (sender.equals("") ? "%" : sender));
			stmt.setString(param++, (recipient.equals("") ? "%" : recipient));
			stmt.setString(param++, (subject.equals("") ? "%" : subject));
			// type is bound unchanged and must itself be a pattern, unlike sender, recipient and
			// subject.
			stmt.setString(param++, type);
			// The dates are bound as java.sql.Date in placeholder order: received-from,
			// received-to, then validFrom against VALID_TO and validTo against VALID_FROM.
			stmt.setDate(param++, new java.sql.Date(datumFrom.getTime()));
			stmt.setDate(param++, new java.sql.Date(datumTo.getTime()));
			stmt.setDate(param++, new java.sql.Date(validfrom.getTime()));
			stmt.setDate(param++, new java.sql.Date(validto.getTime()));


			
			if (log.isDebugEnabled())
				log.debug("Statement prepared for execution: " + sql);
			
			rs = stmt.executeQuery();
			// The converter turns the rows into a document named MESSAGE_JOURNAL with MESSAGE_ID
			// as key. The result set is still open when toXML runs, because cleanUp happens only
			// in finally.
			ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
			if (log.isDebugEnabled())
				log.debug("Converted resultset to XML:" + conv );
			conv.setResultSet(rs, "MESSAGE_JOURNAL");
			conv.addPrimaryKey("MESSAGE_ID");
			log.debug("Starting to add my own attribute: ");
			journalDoc = conv.toXML(1);
		}
		catch (SQLException sqle) {
			log.fatal("Got an exception: " + sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}
		catch (NamingException ne) {
			log.fatal("Got an exception: " + ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}
		finally {
			ConnectionFactory.cleanUp(con, stmt, rs);
		}
		
		return journalDoc;
	}

	/**
	 * Acknowledges the issue (error or not loaded) for a message.
	 */
	public void journalIssueAcknowledged(String messageId) throws MessageException, EJBException {
		log.info("The journalIssueAcknowledged method was called.");
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try
		{
			conn = ConnectionFactory.getMessageBrokerConnection();

			//
			// in
			//
			String sql_in = "update z_msg_in set status = decode(status,'ERROR','ACKNOWLEDGEDERROR','NOTLOADED','ACKNOWLEDGEDNOTLOADED',status,status) where status in (?,?)"+
					"and message_id = ? ";
			
			if (log.isDebugEnabled())
				log.debug(sql_in);
			
			st = conn.prepareStatement(sql_in);
			
			st.setString(1, "ERROR");
			st.setString(2, "NOTLOADED");
			st.setString(3, messageId);
			
			int rows = st.executeUpdate();
			if (log.isDebugEnabled())
				log.debug("Updated " + rows + " in z_msg_in");
			
			//
			// out
			//
			String sql_out = "update z_msg_out set status = decode(status,'ERROR','ACKNOWLEDGEDERROR',status,status) where status in (?,?)"+
				"and message_id = ? ";
			
			if (log.isDebugEnabled())
				log.debug(sql_out);
			
			// The first statement is closed and cleared before the second is prepared, so the
			// finally block releases only the second.
			st.close();
			st = null;
			
			st = conn.prepareStatement(sql_out);
			
			st.setString(1, "ERROR");
			st.setString(2, "NOTLOADED");
			st.setString(3, messageId);
			
			rows = st.executeUpdate();
			if (log.isDebugEnabled())
				log.debug("Updated " + rows + " in z_msg_out");
		}
		catch (SQLException sqle) {
			log.error(sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}
		catch (NamingException ne) {
			log.error(ne);
			throw new MessageException(ne.getMessage(), ne);
		}
		finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}		
	}

	/**
	 * Resends an inbound message.
	 */
	public void journalResendInboundMessage(String messageId, String message) throws MessageException, EJBException {
		log.info("The journalResendInboundMessage method was called.");
		
		log.debug("The journalResendInboundMessage method is not properly implemented in the message broker mockup.");
		
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			/*
			 * To resend a message, we need to create a new message in the z_msg_in_table,
			 * with a new messageId.
			 */
			String newMessageId = getNextAvailableMessageID();
			// An insert without a column list relies on the select list matching z_msg_in's column
			// order exactly. The copy keeps the source's routing and descriptive columns and gets
			// status PENDING, the database's current time, ACKNOWLEDGED N and DERIVED_FROM set to
			// the source id. All LOB columns are reset to empty.
			String sql =
				" insert into z_msg_in " +
				" select '" + newMessageId + "' MESSAGE_ID " +
				" ,EXTERNAL_REF " +
				" ,PRIORITY " +
				" ,'" + "PENDING" + "' STATUS " +
				" ,sysdate RECEIVED_DATE " +
				" ,MSG_TYPE " +
				" ,SUBJECT " +
				" ,SENDER " +
				" ,RECIPIENT " +
				" ,VALID_FROM " +
				" ,VALID_TO " +
				" ,REVISION " +
				" ,'N' ACKNOWLEDGED " +
				" ,TRANSPORT " +
				" ,MESSAGE_ID AS DERIVED_FROM " +
				" ,DELIVERY_METHOD_1 " +
				" ,DELIVERY_ADDRESS_1 " +
				" ,DELIVERY_METHOD_2 " +
				" ,DELIVERY_ADDRESS_2 " +
				" ,EMPTY_CLOB() MESSAGE_ORIGINAL " +
				" ,EMPTY_CLOB() MESSAGE_CONVERTED " +
				" ,ATTACHMENT_NAME " +
				" ,EMPTY_BLOB() ATTACHMENT " +
				" ,EMPTY_CLOB() LOG " +
				" from z_msg_in " +
				" where message_id = ?";
				
			conn = ConnectionFactory.getMessageBrokerConnection();
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, messageId);
			// If the source id does not exist, zero rows are inserted, the select below finds
			// nothing, and the method returns without writing or failing.
			stmt.executeUpdate();
			stmt.close();

			// The new row is locked, and the caller's message text is written into its empty
			// MESSAGE_ORIGINAL from position 1. The source row's original text is not copied.
			stmt = conn.prepareStatement(
					"select MESSAGE_ORIGINAL from z_msg_in" +
					" where message_id = ? for update");
			stmt.setString(1,newMessageId);
			rs = stmt.executeQuery();
			if (rs.next()) {
				Writer messageWriter = null;
				try {
					Clob clob = rs.getClob("MESSAGE_ORIGINAL");
					messageWriter = clob.setCharacterStream(1);
					messageWriter.write(message);
				}
				catch ( IOException e ) {
					log.error("Got an exception: " +e.getMessage(), e);
					String mesg = e.getMessage();
					mesg = mesg.replace('\n', ' ');
					mesg = mesg.replace('\r', ' ');
					response.setStatusCode(2);
					response.setText(mesg);
					throw new MalformedMessageException(e);
				}
				finally {
					if (messageWriter != null) {
						messageWriter.close();
					}
				}
			}
			
		}catch ( SQLException sqle) {
			log.warn("Got an error resending message: " + messageId + " - " + sqle.getMessage());
			throw new MessageException("Got an error resending message: " + messageId + " - " + sqle.getMessage(), sqle);
		} catch ( NamingException ne) {
			log.warn("Got an error resending message: " + messageId + " - " + ne.getMessage());
			throw new MessageException("Got an error resending message: " + messageId + " - " + ne.getMessage(), ne);
		} catch ( IOException e) {
			log.warn("Got an error resending message: " + messageId + " - " + e.getMessage());
			throw new MessageException("Got an error resending message: " + messageId + " - " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, rs);
		}
	}

	/**
	 * Returns the message log of a message
	 */
	public String journalGetMessageLog(String messageId) throws MessageException, EJBException
	{
		log.info("The journalGetMessageLog method was called.");
		String content = null;
		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getMessageBrokerConnection();
			
			// Reads the LOG CLOB that setMessageStatus appends to, so entries come back separated
			// by newlines. An unknown id yields null.
			st = conn.prepareStatement(
				"select LOG from z_msg_journal where message_id = ?");
			st.setString(1, messageId);
			
			rs = st.executeQuery();
			if (rs.next()) {
				Clob clob = rs.getClob("LOG");
				Reader reader = clob.getCharacterStream();
				char[] charBuf = new char[4096];
				int readLen = 0;
				StringWriter w = new StringWriter();
				while((readLen = reader.read(charBuf)) >= 0) {
					w.write(charBuf,0,readLen);
				}
				reader.close();
				content = w.toString();
			}
		}catch (SQLException sqle) {
			log.warn("Got an Exception " + sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}catch (NamingException ne) {
			log.warn("Got an Exception " + ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}catch (IOException ioe) {
			log.warn("Got an Exception " + ioe.getMessage(), ioe);
			throw new MessageException(ioe.getMessage(), ioe);
		}finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return content;
	}

	/**
	 * Searches for accepted incoming messages based on type and sender.
	 */
	public Document incomingGetMessages(
		String functionalArea,
		String messageType,
		String sender)
		throws MessageException, EJBException
	{
		log.info("The incomingGetMessages method was called.");
		
		Document incomingDoc = null;

		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			con = ConnectionFactory.getMessageBrokerConnection();

			// functionalArea is not bound. Only type and sender take part in the query; a blank
			// sender matches every sender, as in the Oracle broker.
			stmt = con.prepareStatement(SQL_INCOMING_MESSAGES);
			// messageType is bound unchanged, so callers pass an exact type or a LIKE pattern. A
			// null type makes LIKE match nothing.
			stmt.setString(1,messageType);
			stmt.setString(2,(sender == null || "".equals(sender)) ? "%" : sender);

			if (log.isDebugEnabled())
				log.debug("Statement prepared for execution: " + SQL_INCOMING_MESSAGES);
			
			rs = stmt.executeQuery();

			ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
			if (log.isDebugEnabled())
				log.debug("Converted resultset to XML:" + conv );
			// The rows become a document named MESSAGE_IN keyed by MESSAGE_ID, built while the
			// result set is still open.
			conv.setResultSet(rs,"MESSAGE_IN");
			conv.addPrimaryKey("MESSAGE_ID");

			log.debug("Starting to add my own attribute: ");
			incomingDoc = conv.toXML(1);
		}
		catch (SQLException sqle) {
			log.fatal("Got an exception: " + sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}
		catch (NamingException ne) {
			log.fatal("Got an exception: " + ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}
		finally {
			ConnectionFactory.cleanUp(con, stmt, rs);			
		}
		
		return incomingDoc;
	}

	/**
	 * Accepts an incoming message
	 */
	public void incomingAcceptMessage(String messageId) throws MessageException, EJBException{
		log.info("Accepting the message: " + messageId);
		Connection con = null;
		PreparedStatement st = null;

		try {

			con = ConnectionFactory.getMessageBrokerConnection();

			// Setting ACKNOWLEDGED to Y is what lets SEMI messages with a non-zero revision, and
			// messages of other handling modes, pass the getIncomingMessages query. Status is left
			// unchanged, and an unknown id updates nothing and raises no error.
			st = con.prepareStatement("update z_msg_in set acknowledged = 'Y' where message_id = ?");
			st.setString(1, messageId);
			st.executeUpdate();
		}
		catch (SQLException sqle) {
			// The MessageException thrown here carries only the text, not the SQL or naming
			// exception as its cause.
			log.warn("Mockup broker unable to accept message: " + messageId + " - " + sqle.getMessage());
			throw new MessageException("Mockup broker unable to accept message: " + messageId + " - " + sqle.getMessage());
		}
		catch (NamingException ne) {
			log.warn("Mockup broker unable to accept message: " + messageId + " - " + ne.getMessage());
			throw new MessageException("Mockup broker unable to accept message: " + messageId + " - " + ne.getMessage());
		}
		finally {
			ConnectionFactory.cleanUp(con, st, null);
		}
		
	}

	/**
	 * Rejects an incoming message
	 */
	public void incomingRejectMessage(String messageId) throws MessageException, EJBException	{
		log.info("Rejecting the message: " + messageId);
		Connection con = null;
		PreparedStatement st = null;

		try {

			con = ConnectionFactory.getMessageBrokerConnection();

			// REJECTED rows no longer meet the ACCEPTED condition of getIncomingMessages and
			// incomingGetMessages, so a rejected message drops out of both.
			st = con.prepareStatement("update z_msg_in set status = 'REJECTED' where message_id = ?");
			st.setString(1, messageId);
			st.executeUpdate();
		}
		catch (SQLException sqle) {
			log.warn("Mockup broker unable to reject message: " + messageId + " - " + sqle.getMessage());
			throw new MessageException("Mockup broker unable to reject message: " + messageId + " - " + sqle.getMessage());
		}
		catch (NamingException ne) {
			log.warn("Mockup broker unable to reject message: " + messageId + " - " + ne.getMessage());
			throw new MessageException("Mockup broker unable to reject message: " + messageId + " - " + ne.getMessage());
		}
		finally {
			ConnectionFactory.cleanUp(con, st, null);
		}
	}

	/**
	 * Call counter shared by every instance of the class because it is static.
	 * communicationGetStatus reads its parity.
	 */
	private static int getStatusHits = 0;


	/**
	 * Returns the communication status from the broker, alternating
	 * between an error and an ok status on each call.
	 */
	public Document communicationGetStatus() throws MessageException {
		log.info("The communicationGetStatus method was called.");

		try {
			// The counter is incremented before the test. The first call sees 1 and gets OK, the
			// second sees 2 and gets ERROR, and the two alternate from then on.
			getStatusHits++;
			if (getStatusHits % 2 == 0) {
				// Both documents are fixed text with the same class and property layout; they
				// differ only in the COMM_STATUS value.
				return DocumentHelper.parseText("<?xml version='1.0' encoding='UTF-8'?>"+
					"<data><class name='COMMUNICATION_STATUS'>"+
					"        <property  name='NAME'  datatype='STRING' />"+
					"        <property  name='LAST_RECEIVED'  datatype='DATE' />"+
					"        <property  name='COMM_STATUS'  datatype='STRING' />"+
					"</class><object name='COMMUNICATION_STATUS' status='unchanged'>"+
					"        <id></id>"+
					"        <property name='NAME' status='unchanged' datavalue='EMAIL'  />"+
					"        <property name='LAST_RECEIVED' status='unchanged' datavalue='2005-12-02T14:43:48'  />"+
					"        <property name='COMM_STATUS' status='unchanged' datavalue='ERROR'  />"+
					"</object></data>");
			}
			else {
				return DocumentHelper.parseText("<?xml version='1.0' encoding='UTF-8'?>"+
					"<data><class name='COMMUNICATION_STATUS'>"+
					"        <property  name='NAME'  datatype='STRING'/>"+
					"        <property  name='LAST_RECEIVED' datatype='DATE' />"+
					"        <property  name='COMM_STATUS' datatype='STRING'  />"+
					"</class><object name='COMMUNICATION_STATUS' status='unchanged'>"+
					"        <id></id>"+
					"        <property name='NAME' status='unchanged' datavalue='EMAIL'  />"+
					"        <property name='LAST_RECEIVED' status='unchanged' datavalue='2005-12-02T14:43:48'  />"+
					"        <property name='COMM_STATUS' status='unchanged' datavalue='OK'  />"
				+ "</object></data>");
			}
		}
		catch (DocumentException de) {
			// Only constant text is parsed here, so a DocumentException means the literal XML
			// itself cannot be parsed.
			log.fatal("Could not create XML: " + de.getMessage(), de);
			throw new MessageException("Could not create XML: " + de.getMessage(), de);
		}
	}

	/**
	* Returns the error alert messages
	*/
	public Document alertsGetMessages(String fromDate, String toDate, String sender, String recipient) throws MessageException, EJBException	{
		// Delegates to the no-argument form, which applies no date, sender or recipient filter.
		return alertsGetMessages();
	}

	/**
	* Returns the error alert messages
	*/
	public Document alertsGetMessages() throws MessageException, EJBException {
		log.info("The alertsGetMessages method was called.");

		// Lists every journal message in PENDING, NOTLOADED or ERROR state. Ordering by STATUS
		// text puts ERROR first, then NOTLOADED, then PENDING, each sorted by received date.
		// DELIVERY_METHOD_1 is renamed TRANSPORT to match the journal document's column name.
		String sql
			= "select " +
			  "RECEIVED_DATE, " +
			  "MESSAGE_ID, " +
			  "VALID_FROM, " +
			  "VALID_TO,"+
			  "SENDER,"+
			  "RECIPIENT, " +
			  "MSG_TYPE, " +
			  "REVISION, " +
			  "DIRECTION, " +
			  "DERIVED_FROM, " +
			  "STATUS, " +
			  "SUBJECT, "+
			  "DELIVERY_METHOD_1 AS TRANSPORT, "+
			  "EXTERNAL_REF " +
			  "from z_msg_journal " +
			  "where status in ('PENDING', 'NOTLOADED', 'ERROR') " +
			  "order by STATUS, RECEIVED_DATE";
			  		
		Document alertDoc = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionFactory.getMessageBrokerConnection();
			stmt = con.prepareStatement(sql);
			
			if (log.isDebugEnabled())
				log.debug("Statement prepared for execution: " + sql);
			
			rs = stmt.executeQuery();
			ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
			
			if ( log.isDebugEnabled() )

				log.debug("Converted resultset to XML:" + conv );
			// The rows become a document named MESSAGE_ALERTS keyed by MESSAGE_ID.
			conv.setResultSet(rs,"MESSAGE_ALERTS");
			conv.addPrimaryKey("MESSAGE_ID");

			log.debug("Starting to add my own attribute: ");
			alertDoc = conv.toXML(1);
		}
		catch (SQLException sqle) {
			log.fatal("Got an exception: " + sqle.getMessage(), sqle);
			throw new MessageException(sqle.getMessage(), sqle);
		}
		catch (NamingException ne) {
			log.fatal("Got an exception: " + ne.getMessage(), ne);
			throw new MessageException(ne.getMessage(), ne);
		}
		finally {
			ConnectionFactory.cleanUp(con, stmt, rs);
		}
		
		return alertDoc;
	}

	/**
	 * Each mapping call builds a new ValueMapping and delegates to it. A RemoteException is
	 * rethrown as the unchecked EJBException, not as MessageException.
	 */
	public Document mappingGetValues(String category) throws MessageException, EJBException {
		log.info("The mappingGetValues method was called.");
		try {
			ValueMapping valueMapping = new ValueMapping();
			return valueMapping.getData(category);
		} catch (RemoteException e) {
			throw new EJBException(e);
		} 
	}

	/**
	 * Returns a new value record when inserting a new mapping
	 * 
	 * @return document with the new value record
	 */
	public Document mappingGetNewValueRecord(String category) throws MessageException, EJBException {
		// Same delegation as mappingGetValues, returning ValueMapping's new record for the
		// category.
		log.info("The mappingGetNewValueRecord method was called.");
		try {
			ValueMapping valueMapping = new ValueMapping();
			return valueMapping.getNewValueRecord(category);
		} catch (RemoteException e) {
			throw new EJBException(e);
		} 
	}

	/**
	 * Same delegation for saving. Nothing is returned, and failures surface either as
	 * MessageException from the declared signature or as EJBException wrapping a RemoteException.
	 */
	public void mappingSaveValues(Document data) throws MessageException, EJBException {
		log.info("The mappingSaveValues method was called.");
		try {
			ValueMapping valueMapping = new ValueMapping();
			valueMapping.mappingSaveValues(data);
		} catch (RemoteException e) {
			throw new EJBException(e);
		} 

	}

	/**
	 * Builds the tail of the journal query restricting it to derived messages,
	 * unioned with the messages they were derived from.
	 */ 
			public String getDerivedOnlyQuery(){
				// The fragment begins with its own where clause, so it only works when appended
				// directly after the base select of journalGetMessages. The first half keeps rows
				// that have a DERIVED_FROM, and the union adds the rows they were derived from.
				// union rather than union all drops duplicate rows, so a message that is both
				// derived and a source appears once.
				final StringBuffer sql = new StringBuffer();
					
					sql.append(" where derived_from is not null");
					
					sql.append(" union");
					// This column list must match the base select in journalGetMessages in count,
					// order and type for the union to be valid.
					sql.append(" SELECT CASE DIRECTION WHEN 'I' then 'IN' WHEN 'O' then 'OUT' END as DIRECTION,");
					sql.append(" RECEIVED_DATE,");
					sql.append(" LOADED_DATE,");
					sql.append(" MSG_TYPE,");
					sql.append(" SUBJECT,");
					sql.append(" STATUS,");
					sql.append(" SENDER,");
					sql.append(" RECIPIENT,");
					sql.append(" VALID_FROM,");
					sql.append(" VALID_TO,");
					sql.append(" REVISION,");
					sql.append(" TRANSPORT,");
					sql.append(" MESSAGE_ID,");
					sql.append(" DERIVED_FROM,");
					sql.append(" EXTERNAL_REF, EC_SYSTEM_REF from mhm_msg where");
					sql.append(" message_id IN (select derived_from from mhm_msg  where derived_from is not null)");
					
					return sql.toString();
			}

	public MessageAttachment journalGetMessageAttachment(String messageId) throws MessageException, EJBException {
		return null;
	}
	


}
