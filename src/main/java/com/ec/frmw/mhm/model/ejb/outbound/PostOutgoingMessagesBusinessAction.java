/*
 * Posts outgoing messages to the message broker bean in one scheduled run. execute looks the
 * broker up over JNDI and gets the numbers of messages that are marked acknowledged and READY. For
 * each number it builds a MessageEnvelope from the database and posts it, stopping early once the
 * job's next fire time has passed. Each envelope is built from four queries on one connection: the
 * revision, the recipients, the XML draft and the attachments. init(SchedulerUserEvent) must run
 * before execute to capture the Quartz context; without it the run has no time limit.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageDocumentHelper;
import com.ec.frmw.mhm.model.ejb.MessageEnvelope;
import com.ec.frmw.mhm.model.ejb.MessageEnvelopeAddress;
import com.ec.frmw.mhm.model.ejb.MessageEnvelopeAttachment;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionContext;

/***
 * Posts the outgoing messages that are ready for transmission to the message broker.
 *
 */
public class PostOutgoingMessagesBusinessAction extends AbstractBusinessAction{
	
	/**
	 * Set only by init(SchedulerUserEvent); it stays null if that init is never called, which
	 * removes the time limit in execute.
	 */
	private JobExecutionContext jobExecutionContext;
	/** separator used between the recipient names */
	public static final String RECIPIENT_SEPARATOR = "; ";
	
	// Returns A list of all messageNo that are to be sent.
	private Collection<String> getOutgoingMessageNOs() {
		// The LinkedList keeps the query's message_no order, so messages are posted in that order.
		Collection<String> messageNOs = new LinkedList<String>();
		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			st = conn.createStatement();
			rs = st.executeQuery("select message_no " +
					"from message_out m " +
					"where m.acknowledge_ind = 'Y' " +
					"and transmit_status = 'READY' " +
					"order by m.message_no");
			
			while (rs.next()) {
				messageNOs.add(rs.getString("MESSAGE_NO"));
			}
		} catch (SQLException e) {
			// SQL and naming errors are only logged, so the caller gets the numbers read so far,
			// or an empty list, and posts fewer messages instead of failing.
			log.error("Got an exception: " + e.getMessage(), e);
		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		
		return messageNOs;
	}
	
	/**
	 * Builds the envelope from several queries. Any SQL, naming, document or IO error is logged,
	 * and the envelope is returned without its draft, so the broker records it as ERROR.
	 */
	private MessageEnvelope getOutgoingMessage(String messageNo) throws MessageException {
		MessageEnvelope message = new MessageEnvelope(messageNo);
		StringWriter recipientToString = new StringWriter();
		StringWriter recipientCcString = new StringWriter();
		Connection conn = null;
		PreparedStatement st = null;
		String sql;
		ResultSet rs = null;
		
		try {
			conn = ConnectionFactory.getConnection();

			// Find the highest revision of an already transmitted duplicate of this message
			sql = "SELECT max(m.revision) REVISION, t.message_no " +
	               "FROM MESSAGE_OUT m, (select * from message_out ) t " +
	               "WHERE exists (" +
	               "    select 1 " +
	               "  from recipient r, recipient r2 " +
	               " where r.recipient_type = r2.recipient_type " +
	               "   AND r.message_no = m.message_no " +
	               "   AND r.object_id = r2.object_id " +
	               "   AND r2.recipient_type = 'TO' " +
	               "   AND r2.message_no = t.message_no " +
	               ")  " +
	               "AND m.COMPANY_CONTACT_ID = t.company_contact_id AND m.OBJECT_ID = t.object_id AND m.SUBJECT = t.subject  AND t.valid_from_date = m.VALID_FROM_DATE AND t.VALID_TO_DATE = m.VALID_TO_DATE AND m.MESSAGE_NO != t.message_no AND m.TRANSMIT_STATUS = 'TRANSMITTED' AND t.message_no = ? " +
	               "GROUP BY  t.message_no";
			// The revision stays 0 when no transmitted duplicate exists; otherwise it is one above
			// the highest transmitted duplicate, so duplicates at revisions 0 and 1 give revision
			// 2. A duplicate shares the contact, object, subject and validity dates, has another
			// message number, and has a TO recipient with the same object id.
			int revNo = 0;
			if (log.isDebugEnabled()) {
				log.debug("Preparing query: " + sql);
			}
			st = conn.prepareStatement(sql);
			st.setString(1, messageNo);
			rs = st.executeQuery();
			if (rs.next()) {
				revNo = rs.getInt("REVISION");
				revNo++;
				if(log.isDebugEnabled()) {
					log.debug("Found a dupe");
				}
			} else {
				if(log.isDebugEnabled()) {
					log.debug("No dupe found");
				}
			}
			// Each result set and statement is closed before its variable is reused, because the
			// finally block cleans up only the last ones.
			rs.close();
			st.close();
			message.setRevision(revNo);
			
			// Get all recipients
			sql = "select r.RECIPIENT_TYPE as RECIPIENT_TYPE, " +
					"        ec_company.object_code(r.company_id) as COMPANY_CODE, " +
					"       ec_company_version.name(r.company_id,r.CREATED_DATE, '<=') as COMPANY_NAME, " +
					"       ec_company_contact.object_code(r.OBJECT_ID) as CONTACT_CODE, " +
					"       ec_company_contact_version.name(r.OBJECT_ID,r.CREATED_DATE, '<=') as CONTACT_NAME, " +
					"       r.EDI_ADDRESS as EDI_ADDRESS, " +
					"       r.edi_sub_address as EDI_SUB_ADDRESS, " +
					"       r.DELIVERY_METHOD, " +
					"       r.DELIVERY_ADDRESS, " +
					"       r.delivery_method_2, " +
					"       r.DELIVERY_ADDRESS_2, " +
					"       r.object_id, " +
					"       r.format_code " +
					"from dv_recipient r where r.message_no = ?";
			st = conn.prepareStatement(sql);
			st.setString(1, messageNo);
			rs = st.executeQuery();
			// TO and CC contact names are joined with RECIPIENT_SEPARATOR, and the flags put it
			// before every name except the first, so TO contacts A then B give "A; B". Other
			// recipient types are added to the envelope but to neither string.
			String deliveryAddress = "";
			boolean addToSeparator = false;
			boolean addCcSeparator = false;
			// There might be more than one delivery method for each recipient
			
			while (rs.next()) {
				MessageEnvelopeAddress address =  new MessageEnvelopeAddress(
						rs.getString("RECIPIENT_TYPE"),
						rs.getString("COMPANY_CODE"),
						rs.getString("COMPANY_NAME"),
						rs.getString("CONTACT_CODE"),
						rs.getString("CONTACT_NAME"),
						rs.getString("EDI_ADDRESS"),
						rs.getString("EDI_SUB_ADDRESS"),
						rs.getString("FORMAT_CODE"));
				String method;
				
				if("TO".equals(address.getRecipientType())) {
					if(addToSeparator){
						recipientToString.write(RECIPIENT_SEPARATOR);
					}else{
						addToSeparator = true;
					}
					recipientToString.write(address.getContactName());
				} else if ("CC".equals(address.getRecipientType())) {
					if(addCcSeparator) {
						recipientCcString.write(RECIPIENT_SEPARATOR);
					}else{
						addCcSeparator = true;
					}
					recipientCcString.write(address.getContactName());
				}
				
				// Each row carries up to two method and address pairs. A pair with a null method
				// is skipped, and a recipient with neither pair is still added after the warning.
				method = rs.getString("DELIVERY_METHOD");
				deliveryAddress = rs.getString("DELIVERY_ADDRESS");
				if(method != null){
					address.addDeliveryMethod(method, deliveryAddress);
				}
				
				method = rs.getString("DELIVERY_METHOD_2");
				deliveryAddress = rs.getString("DELIVERY_ADDRESS_2");
				if(method != null){
					address.addDeliveryMethod(method, deliveryAddress);
				}
				if (address.getDeliveryMethodList().size() == 0) {
					log.warn("The message no " + messageNo + " is missing delivery method");
				}
				
				message.addAddress(address);
			}//while
			recipientCcString.close();
			recipientToString.close();
			rs.close();
			st.close();
			// Get the main parts of the message
			sql = "select object_id, COMPANY_CONTACT_ID , SUBJECT, " +
					"TO_CHAR(m.VALID_FROM_DATE, 'yyyy-mm-dd\"T\"hh24:mi:ss') AS VALID_FROM_DATE, "+
					"TO_CHAR(m.VALID_TO_DATE, 'yyyy-mm-dd\"T\"hh24:mi:ss') AS VALID_TO_DATE, "+
					"TO_CHAR(m.created_date, 'yyyy-mm-dd\"T\"hh24:mi:ss') as received_date, " +
					"m.comments as remarks, m.message_draft as message from message_out m " +
					"where m.message_no = ?";
			st = conn.prepareStatement(sql);
			st.setString(1, messageNo);
			rs = st.executeQuery();
			// If no message_out row matches, no draft is set here, and the envelope holds only its
			// revision, recipients and attachments.
			if (rs.next()) {
				message.setReceivedDate(rs.getString("RECEIVED_DATE"));

				String remarks = rs.getString("REMARKS");
				
				Clob clob = rs.getClob("MESSAGE");
				Reader rdr = null;
				try { 
					// A missing draft is raised as a DocumentException, so it takes the same
					// logged path in the outer catch as a draft that cannot be parsed.
					if (clob == null) {
						throw new DocumentException("The message has no draft");
					}
					rdr = clob.getCharacterStream();			
					SAXReader reader = new SAXReader();
					Document messageDoc = reader.read(rdr);
					MessageDocumentHelper dh = new MessageDocumentHelper(messageDoc);
					// Recipient lists in the helper are indexed from 1 to size(), and each gets
					// the joined TO and CC names as attributes.
					for (int i=1; i <= dh.size(); i++) {
						dh.getRecipientList(i).addAttribute("TO", recipientToString.toString());
						dh.getRecipientList(i).addAttribute("CC", recipientCcString.toString());
					}
					// set revision no
					List msgNodes = messageDoc.selectNodes("/MsgList/Msg");
					Iterator i = msgNodes.iterator();
					while(i.hasNext()) {
						Element n = (Element)i.next();
						n.addAttribute("Revision", Integer.toString(message.getRevision()));						
						Element remarksNode = (Element)n.selectSingleNode("Remarks");
						if (remarks == null) {
							if (remarksNode != null) {
								remarksNode.detach();
							}
							continue;
						}
						if (remarksNode == null) {
							remarksNode = n.addElement("Remarks");
						}
						if (!remarks.equals(remarksNode.getText())) {
							remarksNode.setText(remarks);
						}
					}
					message.setMessageDraft(dh.getDoc());
				} finally {
					// Closing the reader in finally frees the CLOB stream even when parsing fails.
					if (rdr != null) {
						rdr.close();
					}
				}
			}
			rs.close();
			st.close();
			
			// Get attachments
			sql = "select a.file_name, a.attachment from message_attachment a where a.message_no = ? order by a.attachment_no";
			st = conn.prepareStatement(sql);
			st.setString(1, messageNo);
			rs = st.executeQuery();
			// Attachments are added in attachment_no order, and each BLOB is copied into memory in
			// 4096-byte reads until read returns -1.
			while (rs.next()) {
				String fileName = rs.getString("FILE_NAME");
				Blob blob = rs.getBlob("ATTACHMENT");
				InputStream is = null;
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				try {
					// A null BLOB throws IOException, which the outer catch handles like any read
					// error: the remaining attachments are skipped and the draft is cleared.
					if (blob == null) {
						throw new IOException("The attachment " + fileName + " has no content");
					}
					is = blob.getBinaryStream();
					byte[] buff = new byte[4096];
					int readBytes = 0;
					while ((readBytes = is.read(buff)) >= 0) {
						content.write(buff, 0 , readBytes);
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("Adding attachment: " + fileName);
				}
				message.addAttachment(new MessageEnvelopeAttachment(fileName, content.toByteArray()));
			}
		} catch (SQLException e) {
			// Only these four checked errors are handled here, and in each case the partly built
			// envelope is still returned.
			log.warn("Message could not be parsed: " + messageNo + " - " + e.getMessage(), e);
			message.setMessageDraft(null);
		} catch (NamingException e) {
			log.warn("Message could not be parsed: " + messageNo + " - " + e.getMessage(), e);
			message.setMessageDraft(null);
		} catch (DocumentException e) {
			log.warn("Message could not be parsed: " + messageNo + " - " + e.getMessage(), e);
			message.setMessageDraft(null);
		} catch (IOException e) {
			log.warn("Message could not be parsed: " + messageNo + " - " + e.getMessage(), e);
			message.setMessageDraft(null);
		} finally {
			// Closes the connection, statement and result set that are still open, on success or
			// failure.
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return message;
	}
	
	/**
	 * The cast selects the init(UserEvent) overload; without it the call would resolve to this
	 * method and recurse. The Quartz context is kept for the fire-time check in execute.
	 */
	void init(SchedulerUserEvent schedulerUserEvent) throws UnableToMakeBusinessAction {
		init((UserEvent) schedulerUserEvent);
		jobExecutionContext = schedulerUserEvent.getQuartzContext();
	}
	
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		MessageBroker messageBroker;
		try {
			InitialContext ctx = new InitialContext();
			// The broker is looked up on every run, not cached in a field.
			messageBroker = (MessageBroker)ctx.lookup(MessageBroker.JNDI_APP_NAME);
			// Posting stops once the next fire time is reached, and the remaining message numbers
			// are not posted in this run. A null context, or no next fire time, means no limit.
			Iterator<String> outMessageNoIterator = getOutgoingMessageNOs().iterator();
			// stop posting when the next scheduled run is due
			while (outMessageNoIterator.hasNext() && 
					((jobExecutionContext == null) || 
				     (jobExecutionContext.getNextFireTime() == null) ||
				     (jobExecutionContext.getNextFireTime().getTime() > System.currentTimeMillis()))){
				// Each envelope is built just before it is posted, so it reflects the database at
				// that moment.
				String messageNo = outMessageNoIterator.next();
				messageBroker.postMessages(getOutgoingMessage(messageNo));
			}
		} catch (EJBException e) {
			// A lookup, bean or message error ends the run, so later message numbers are not
			// posted, and the error is rethrown with only its text.
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		} catch (MessageException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		}
		// Nothing is set on the response here.
		return response;
	}	
}
