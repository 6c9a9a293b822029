/*
 * Stores outbound messages: it turns matching distribution sets into recipients, fills defaults
 * from the message definition, decides transmit status and acknowledgement, and writes the
 * message, its draft XML, its recipients and its attachments to the outbox tables.
 * addDistributionList prepares a message for sendMessage by putting a recipient list, format code,
 * type and subject on it. sendMessage validates the message, adds a sender and period to-date if
 * needed, and inserts all rows under one new message number. Database work goes through
 * ConnectionFactory with the caller principal, except in duplicateMsg. Dates travel as strings
 * that the database parses with the shared DBDATEFORMAT mask.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseProperty;
import com.ec.eccore.util.customise.model.ejb.CustomiseView;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.security.validation.ValidationHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageDocumentHelper;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;

/**
 * Stateless bean limited to the WEB role; REQUIRES_NEW makes every business call run in a fresh
 * container transaction, with any caller transaction suspended.
 */
@Stateless
@LocalBean
@RolesAllowed({"WEB"})
@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
public class MessageDistribution implements Serializable, IMessageDistribution {

	private static final long serialVersionUID = 6207296812857793827L;
	
	// Oracle date mask that carries its own single quotes, so it can be pasted straight into SQL
	// text; it expects ISO strings with a literal T between date and time, to the second.
	public static final String DBDATEFORMAT = "'YYYY-MM-DD\"T\"HH24:MI:SS'";
	// Parses one bound string parameter with the mask; each use inside a statement adds one
	// placeholder.
	public static final String TODATE = "to_date(?, " + DBDATEFORMAT +")";
	
	@Resource
	private SessionContext ctx;
	
	@PersistenceContext(unitName="frmw-core")
	private EntityManager entityManager;
	
	// One matched distribution set. The message type and format code come from the
	// message_distribution row, the set code from message_distr_conn, and the distribution number
	// links them; one distribution row can give several of these, one per connected set code.
	private class DistributionSet {

		private String messageTypeId;
		
		private String formatCode;

		private String distributionSet;		
		
		private int distributionNr;		
		
		public DistributionSet(String messageTypeId, String formatCode, String distributionSet, int distributionNr) {
			super();
			this.messageTypeId = messageTypeId;
			this.formatCode = formatCode;
			this.distributionSet = distributionSet;
			this.distributionNr = distributionNr;
		}
		
		public String getDistributionSet() {
			return distributionSet;
		}
		
		public String getFormatCode() {
			return formatCode;
		}
		
		public String getMessageTypeId() {
			return messageTypeId;
		}
		
		public int getDistributionNr() {
			return distributionNr;
		}
	}

	// Lookup names for this bean at global, application and module scope.
	public static final String JNDI_GLOBAL_NAME = "java:global/FRMW-ear/frmw-mhm/" + MessageDistribution.class.getSimpleName();
	public static final String JNDI_APP_NAME = "java:app/frmw-mhm/" + MessageDistribution.class.getSimpleName();
	public static final String JNDI_MODULE_NAME = "java:module/" + MessageDistribution.class.getSimpleName();
	
    private static String hintName = "org.hibernate.cacheable";
    // Customisation key that setDefaultSender reads when the message definition names no sender
    // contact.
    private static String DEFAULT_MESSAGE_CONTACT_KEY = "/com/ec/frmw/mhm/DEFAULT_MESSAGE_SENDER";
    
    private static final Logger log = Logger.getLogger(MessageDistribution.class.getName());
    
    // Transmit status values that applyMsgHandling puts on the message and sendMessage writes to
    // message_out.
    public static final String OUTBOUND_READY = "READY";
	public static final String OUTBOUND_ERROR = "ERROR";
    
	// Recipients of one distribution set. Binds in order: the period from-date twice for the two
	// delivery-method functions, the distribution number whose format code stands in for a contact
	// with none, then the set code. The loop in addDistributionList reads only type, contact,
	// address and format.
	private final static String DISTCONTACT_SQL =
		"select dsc.RECIPIENT_TYPE, dsc.Edi_Address_Code, dsc.company_contact_id," +
		" ec_company_contact_version.delivery_method(" +
		"dsc.company_contact_id," +
		TODATE +
		",'=<') AS METHOD1 ," +
		" ec_company_contact_version.delivery_method_2(dsc.company_contact_id," + 
		TODATE +
		",'=<') AS METHOD2," +
		" NVL(dsc.format_code,(select format_code from message_distribution where message_distribution_no = ?)) as FORMAT_CODE from distribution_set_contact dsc " +
		" where dsc.distribution_set_code = ?";
	
	// Thirteen placeholders: five values, the two period dates through to_date, five more, then
	// the distribution number. Draft and message start as empty CLOBs so that sendMessage can
	// later lock the row and stream the draft in.
	private final static String OUTBOX_SQL =
		"insert into message_out " +
		" ( MESSAGE_NO, OBJECT_ID, COMPANY_CONTACT_ID, FORMAT_CODE, SUBJECT, VALID_FROM_DATE, VALID_TO_DATE, " +
		"ACKNOWLEDGE_IND, TRANSMIT_STATUS, EDI_ADDRESS_CODE, REVISION, COMMENTS, MESSAGE_DRAFT, MESSAGE, " +
		"MESSAGE_DISTRIBUTION_NO ) " +
		"VALUES (?,?,?,?,?," + TODATE +"," + TODATE +"," +
		"?,?,?,?,?, empty_clob(), empty_clob(), ?)";
	
	// One row per CC or TO recipient, tied to the outbox row by message number.
	private final static String RECIPIENT_SQL =
		"insert into dv_recipient " +
		"(MESSAGE_NO, EDI_ADDRESS, OBJECT_ID, RECIPIENT_TYPE , DELIVERY_METHOD, DELIVERY_METHOD_2, FORMAT_CODE) " +
		"VALUES (?,?,?,?,?,?,?)";
	
	// The attachment starts as an empty BLOB; sendMessage then selects it for update and streams
	// the bytes in.
	private final static String ATTACHMENT_SQL = "insert into message_attachment (MESSAGE_NO, ATTACHMENT_NO, FILE_NAME, ATTACHMENT ) VALUES (?,?,?,EMPTY_BLOB())";
	
	// Binds contact id and date for the first method, then the same pair again for the second.
	private static final String DELIVERY_METHODS_SQL = "select ec_company_contact_version.delivery_method(?," + 
			TODATE +
			",'=<') as DELIVERY_METHOD, ec_company_contact_version.delivery_method_2(?," +
			TODATE +
			",'=<') as DELIVERY_METHOD_2 from dual ";

	// Matches distribution sets on the parameters alone, with no message type filter.
	@Override
	public void addDistributionList(Message msg, Map params)
			throws DistributionListException {
		addDistributionList(msg, params, null);
	}
	
	// Matches on message type alone; the parameter map becomes empty inside the main overload.
	@Override
	public void addDistributionList(Message msg, String messageType)
			throws DistributionListException {
		addDistributionList(msg, null, messageType);
	}
	
	// Collects recipients from every distribution set that matches the type and parameters, then
	// puts them on the header. Recipients of all sets are merged, but format code and type id come
	// from the last set in the list.
	@Override
	public void addDistributionList(Message msg, Map params, String msgType)
			throws DistributionListException {
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		List<DistributionSet> distSetList = null;
		DistributionSet distSet = null;

		try {
			int rowCount = 0;
			RecipientList recipientList = new RecipientList();
			con = ConnectionFactory.getConnection(ctx.getCallerPrincipal());

			// getDistributionSet reads the size and keys of the map, so a null map is replaced by
			// an empty one.
			if (params == null) {
				params = new HashMap();
			}

			// Throws DistributionListNotFoundException when no set code matches, so the loop runs
			// at least once and distSet is non-null after it.
			distSetList = getDistributionSet(con, msgType, params);
			for (int i = 0; i < distSetList.size(); i++) {
				distSet = distSetList.get(i);
				pstm = con.prepareStatement(DISTCONTACT_SQL);
				
				// Checked before each query, because the from-date is bound into both
				// delivery-method functions.
				if(msg.getHeader() == null || msg.getHeader().getPeriodFromDate() == null || "".equals(msg.getHeader().getPeriodFromDate())) {
					throw new DistributionListException("No PeriodFromdate defined in messageHeader");
				}

				pstm.setString(1, msg.getHeader().getPeriodFromDate());
				pstm.setString(2, msg.getHeader().getPeriodFromDate());
				pstm.setInt(3, distSet.getDistributionNr());
				pstm.setString(4, distSet.getDistributionSet());
				rs = pstm.executeQuery();
				while (rs.next()) {
					rowCount++;
					String type = rs.getString("RECIPIENT_TYPE");
					String contactId = rs.getString("COMPANY_CONTACT_ID");
					String ediAddressCode = rs.getString("EDI_ADDRESS_CODE");
					String formatCode = rs.getString("FORMAT_CODE");
					Recipient rc = new Recipient(type, contactId, ediAddressCode, formatCode);
					recipientList.addRecipient(rc);
				}

				// Closed and cleared on each pass so the next set gets a fresh statement and the
				// finally block does not close them again.
				ConnectionFactory.cleanUp(pstm, rs);
				pstm = null;
				rs = null;
			}

			if (log.isDebugEnabled()) {
				log.debug("distribution_info, formatCode: "	+ distSet.getFormatCode() + ", distribution_set_code: " + distSet.getDistributionSet());
				log.debug("Added: " + rowCount + " recipients");
			}

			// Sets were found but none has contacts, so the message would go to nobody; only the
			// last set's code is named in the error.
			if (rowCount == 0) {
				log.error("No contacts defined for distribution list. Distribution List: "	+ distSet.getDistributionSet());
				throw new DistributionListException("No contacts defined for the distribution list:"+ distSet.getDistributionSet());
			}

			MessageHeader mheader = msg.getHeader();
			if (mheader == null) {
				throw new DistributionListException("header not defined in message");
			}
			mheader.setRecipientList(recipientList);
			msg.setFormatCode(distSet.getFormatCode());
			msg.setTypeId(distSet.getMessageTypeId());
			// The subject defaults to the one in the message definition valid at the from-date; if
			// that lookup returns null the buffer stays empty and the subject becomes an empty
			// string.
			if(msg.getHeader().getSubject() == null) {
				StringBuffer sub = new StringBuffer();
				getAttributeFromObject(con, "message_def_version", "subject", mheader.getPeriodFromDate(), msg.getTypeId(), sub);
				msg.getHeader().setSubject(sub.toString());
			}
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new DistributionListException(e);
		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new DistributionListException(e);
		} finally {
			ConnectionFactory.cleanUp(con, pstm, rs);
		}
	}
	
	
	// Fills only the delivery methods still null on the recipient, so values set earlier win. Uses
	// its own connection; a SQL failure is rethrown as a new SQLException naming the contact, with
	// the cause only in the log.
	public void getDeliveryMethods(Recipient rec,String date) throws SQLException, NamingException {

		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			con = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			
			pstm = con.prepareStatement(DELIVERY_METHODS_SQL);
			pstm.setString(1, rec.getContactID());
			pstm.setString(2, date);
			pstm.setString(3, rec.getContactID());
			pstm.setString(4, date);
			if(log.isDebugEnabled()){
				log.debug("Executing sql: "+DELIVERY_METHODS_SQL);
				log.debug("With arguments :" + "ContactID= ['"+rec.getContactID()+"']" +
						" date= ['"+date+"']");
			}
			rs = pstm.executeQuery();
			// Selecting from dual gives one row, so each method is set at most once.
			while (rs.next()) {
				String deliveryMethod1 = rec.getDeliveryMethod1();
				if(deliveryMethod1 == null)
					rec.setDeliveryMethod1(rs.getString("DELIVERY_METHOD"));
				String deliveryMethod2 = rec.getDeliveryMethod2();
				if(deliveryMethod2 == null)
					rec.setDeliveryMethod2(rs.getString("DELIVERY_METHOD_2"));
				if(log.isDebugEnabled()) {
					log.debug("DELIVERY_METHOD for ContactID["+rec.getContactID()+"]");
					log.debug("DELIVERY_METHOD: "+rs.getString("DELIVERY_METHOD"));
					log.debug("DELIVERY_METHOD_2: "+rs.getString("DELIVERY_METHOD_2"));
				}
			}
			
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new SQLException("Unable to get DELIVERY_METHODS from dual for Recipient: ["+rec.getContactID()+"]");
		} finally {
			ConnectionFactory.cleanUp(con, pstm, rs);
		}
		
	}

	
	@Override
	public int sendMessage(Message msg) throws MalformedMessageException {
		return sendMessage(msg, null);
	}

	// Returns the new message number. Steps run in this order: default format code, validation,
	// default sender, handling (to-date, status, acknowledgement), number assignment, then inserts
	// of the outbox row, draft, recipients and attachments. Each checked failure is logged and
	// rethrown as MalformedMessageException.
	@Override
	public int sendMessage(Message msg, Collection validators) throws MalformedMessageException {
		
		int messageNo;
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		
		// SendMessageValidator always runs first; the caller's validators follow in their
		// collection order.
		LinkedList msgValidators = new LinkedList();
		msgValidators.add(new SendMessageValidator());
		
		//Define validators to be performed on message
		if (validators != null && !validators.isEmpty()) {
			msgValidators.addAll(validators);
		}
		
		try {
			// The default format is set before validation, so validators see it.
			if(msg.getFormatCode() == null) {
				if(log.isDebugEnabled()) {
					log.debug("No formatcode defined in msg. Trying to find default");
				}
				msg.setFormatCode(getFormatCode(msg.getTypeId()));
			}
			for (Iterator i = msgValidators.iterator(); i.hasNext();) {
				IOutboundMessageValidator msgValid = (IOutboundMessageValidator) i.next();
				if (log.isDebugEnabled()) {
					log.debug("Validating message using: "+ msgValid.getClass().getName());
				}
				msgValid.validateMessage(msg);
			} 
			con = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			// Needs a header with a recipient list; setDefaultSender may add a FROM recipient,
			// which is read back below.
			if (msg.getHeader().getRecipientList().getSender() == null) {
				if (log.isDebugEnabled()) {
					log.debug ("No sender specified in message. Checking for default message contacts");
				}
				setDefaultSender(msg);
			}
			
			RecipientList rlist = msg.getHeader().getRecipientList();
			Recipient sender = rlist.getSender();
			
			if (sender == null) {
				throw new MalformedMessageException("Unable to send message. No default sender found");
			}
			
			if (log.isDebugEnabled()) {
				log.debug("\n***** PREHANDLING ******\n"
					+ "object_id: " + msg.getTypeId()	+ "\n"
					+ "company_contact_id: "	+ sender.getContactID()	+ "\n"
					+ "format_code: " + msg.getFormatCode() + "\n"
					+ "subject_draft: " + msg.getHeader().getSubject() + "\n"	
					+ "message: " + "<CLOB>\n"
					+ "valid_from_date: "	+ msg.getHeader().getPeriodFromDate() + "\n"
					+ "valid_to_date: " + msg.getHeader().getPeriodToDate()	+ "\n"	
					+ "acknowledge_ind: " + (msg.getAcknowledged()?"Y":"N") + "\n"	
					+ "edi_address_code: " + sender.getEdiAddressCode()	+ "\n"	
					+ "revision: " + msg.getRevision() + "\n"					
					+ "comments: " + msg.getRemark() + "\n"
					+ "*****************");
			}		
			// Must run before the insert, since it may set the period to-date, transmit status and
			// acknowledgement that go into the row.
			applyMsgHandling(msg, con);
			
			// One number from the key procedure identifies the outbox row and every recipient and
			// attachment row written below.
			messageNo = getNewMessageNo(con);
			
			if (log.isDebugEnabled()) {
				log.debug("\n****** POSTHANDLING *******\n"
					+ "object_id: " + msg.getTypeId()	+ "\n"
					+ "company_contact_id: "	+ sender.getContactID()	+ "\n"
					+ "format_code: " + msg.getFormatCode() + "\n"
					+ "subject_draft: " + msg.getHeader().getSubject() + "\n"	
					+ "message: " + "<CLOB>\n"
					+ "valid_from_date: "	+ msg.getHeader().getPeriodFromDate() + "\n"
					+ "valid_to_date: " + msg.getHeader().getPeriodToDate()	+ "\n"	
					+ "acknowledge_ind: " + (msg.getAcknowledged()?"Y":"N") + "\n"
					+ "edi_address_code: " + sender.getEdiAddressCode()	+ "\n"	
					+ "revision: " + msg.getRevision() + "\n"					
					+ "comments: " + msg.getRemark() + "\n"
					+ "*****************");
			}
			
			pstm = con.prepareStatement(OUTBOX_SQL);
			pstm.setInt(1, messageNo);
			pstm.setString(2, msg.getTypeId());
			pstm.setString(3, sender.getContactID());
			pstm.setString(4, msg.getFormatCode());
			pstm.setString(5, msg.getHeader().getSubject());
			pstm.setString(6, msg.getHeader().getPeriodFromDate());
			pstm.setString(7, msg.getHeader().getPeriodToDate());
			pstm.setString(8,(msg.getAcknowledged()?"Y":"N"));
			pstm.setString(9, msg.getTransmitStatus());
			pstm.setString(10, sender.getEdiAddressCode());
			pstm.setInt(11, msg.getRevision());
			pstm.setString(12, msg.getRemark());
			pstm.setString(13, msg.getMessageDistributionNo());
			pstm.execute();
			pstm.close();
			pstm = null;
			
			// The draft is the message as XML; its period dates are then reset to the original
			// ones, so derived dates appear only in the outbox columns.
			Document doc = MessageDocumentHelper.parseMessageObject(msg);
			
			// The stored draft keeps the original period dates of the message
			Node header = doc.selectSingleNode("/MsgList/Msg/Header");
			Node node = header.selectSingleNode("Period/@FromDate");
			node.setText(msg.getHeader().getOrgPeriodFromDate());
			node = header.selectSingleNode("Period/@ToDate");
			node.setText(msg.getHeader().getOrgPeriodToDate());
			String strMsg = doc.asXML();
			
			// Locks the new row so the empty CLOB created by the insert can be written in place.
			String sql = "select message_draft from message_out where message_no = ? for update";
			pstm = con.prepareStatement(sql);
			pstm.setInt(1, messageNo);
			rs = pstm.executeQuery();
			
			while(rs.next()) {
				Clob clob = rs.getClob("MESSAGE_DRAFT");
				// Writing from position 1 fills the empty CLOB with the whole draft.
				Writer writer = clob.setCharacterStream(1L);
				try {
					writer.write(strMsg);
				} catch (IOException e){
					log.error("Got an exception: " + e.getMessage(), e);
					throw new MalformedMessageException(e);
				} finally {
					if(writer!=null) {
						writer.close();
						writer = null;
					}
				}
			}
			
			// Closed before the recipient inserts reuse the same variables.
			rs.close();
			rs = null;
			pstm.close();
			pstm = null;
			
			// CC receivers are written before TO receivers; the FROM sender goes only into the
			// outbox row.
			LinkedList recipients = new LinkedList();
			recipients.addAll(msg.getHeader().getRecipientList().getCcReceivers());
			recipients.addAll(msg.getHeader().getRecipientList().getToReceivers());
		    pstm = con.prepareStatement(RECIPIENT_SQL);
		    if (log.isDebugEnabled()) {
				log.debug("Adding: " + recipients.size() + " recipients to the recipient table");
			}
		    

			for (Iterator i = recipients.iterator(); i.hasNext();) {
				Recipient rc = (Recipient) i.next();
				
				if (log.isDebugEnabled()) {
					log.debug("Calling setDeliveryMethods with "+
							"arguments:\n"+
							" Recipient : ['"+rc.getContactID()+"']");	
				}
				// Opens a separate connection per recipient and keeps any delivery methods already
				// set on it.
				getDeliveryMethods(rc, msg.getHeader().getPeriodFromDate());

				pstm.setInt(1, messageNo);
				pstm.setString(2, rc.getEdiAddressCode());
				pstm.setString(3, rc.getContactID());
				pstm.setString(4, rc.getType());
				pstm.setString(5, rc.getDeliveryMethod1());
				pstm.setString(6, rc.getDeliveryMethod2());
				pstm.setString(7, rc.getFormatCode());
				pstm.execute();
			}
			pstm.close();
			pstm = null;
			PreparedStatement ps = null;
			try {
				pstm = con.prepareStatement(ATTACHMENT_SQL);
				ps = con.prepareStatement("select attachment from message_attachment where message_no = ? and attachment_no = ? for update");
				if (log.isDebugEnabled()) {
					log.debug("Adding: " + recipients.size() + " recipients to the recipient table");
				}
				for (Iterator i = msg.getAttachments().iterator(); i.hasNext();) {
					IMessageAttachment attachment = (IMessageAttachment) i.next();
					
					if (log.isDebugEnabled()) {
						log.debug("Adding attachment: ");
					}
					// Each attachment gets its own number from the key procedure, used by both the
					// insert and the locking select.
					int attNo = getNewAttachmentNo(con);
					pstm.setInt(1, messageNo);
					pstm.setInt(2, attNo);
					pstm.setString(3, attachment.getFileName());
					pstm.execute();
					ps.setInt(1, messageNo);
					ps.setInt(2, attNo);
					rs = ps.executeQuery();
					while(rs.next()) {
						Blob blob = rs.getBlob("ATTACHMENT");
						OutputStream os = blob.setBinaryStream(1L);
						// Copies the attachment in 4096-byte chunks until read returns -1;
						// try-with-resources closes the input stream and the finally block closes
						// the BLOB stream.
						try (InputStream is = attachment.getInputStream()) {
							byte[] buf = new byte[4096];
							int bytesRead = 0;
							while((bytesRead = is.read(buf)) >= 0) {
								os.write(buf, 0, bytesRead);
							}	
						} catch (IOException ioEx) {
							log.error("Got an exception: " + ioEx.getMessage(), ioEx);
							throw new MalformedMessageException(ioEx);
						} finally {
							if(os!=null) {
								os.close();
								os = null;
							}
						}
					}
					rs.close();
					rs = null;
				}
			} finally {
				// Only the locking select and the last result set are closed here; the attachment
				// insert statement is closed by the outer finally.
				ConnectionFactory.cleanUp(ps, rs);
			}

		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} catch (DocumentException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} catch (IOException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} catch (MessageException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} catch (CreateException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} finally {
			ConnectionFactory.cleanUp(con, pstm, rs);
		}

		return messageNo;
	}

	// Calls the key procedure with the MESSAGE_OUT key and returns its integer out parameter; any
	// SQL failure becomes a generic SQLException with the details only in the log.
	private int getNewMessageNo(Connection conn) throws SQLException {
		String sql = "call EcDp_System_Key.assignNextNumber(?, ?)";
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int retVal;
		try {
			cstmt = conn.prepareCall("{" + sql + "}");
			cstmt.setString(1, "MESSAGE_OUT");
			cstmt.registerOutParameter(2, Types.INTEGER);
			rs = cstmt.executeQuery();
			retVal = cstmt.getInt(2);

		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw new SQLException("Not able to retrieve sequence for insert");
		} finally {
			ConnectionFactory.cleanUp(cstmt, rs);
		}
		return retVal;
	}

	// Same procedure with the MESSAGE_ATTACHMENT key; called once per attachment.
	private int getNewAttachmentNo(Connection conn) throws SQLException {
		String sql = "call EcDp_System_Key.assignNextNumber(?, ?)";
		CallableStatement cstmt = null;
		ResultSet rs = null;
		int retVal;
		try {
			cstmt = conn.prepareCall("{" + sql + "}");
			cstmt.setString(1, "MESSAGE_ATTACHMENT");
			cstmt.registerOutParameter(2, Types.INTEGER);
			rs = cstmt.executeQuery();
			retVal = cstmt.getInt(2);

		} catch (SQLException e) {
			log.error("sql failed: " + sql, e);
			throw new SQLException("Not able to retrieve sequence for insert");
		} finally {
			ConnectionFactory.cleanUp(cstmt, rs);
		}
		return retVal;
	}


	// Reads handling and frequency from the message definition at the period from-date, fills a
	// missing to-date from the frequency, then sets transmit status and acknowledgement. Returns
	// early with status ERROR and acknowledgement off when a TO receiver is required but missing;
	// sendMessage still inserts the message with that status.
	private void applyMsgHandling(Message msg, Connection con) throws SQLException, MalformedMessageException{
		
		PreparedStatement pstm = null;
		ResultSet rs = null;
		try {
			StringBuffer buffer = new StringBuffer();
			String sfromdate = msg.getHeader().getPeriodFromDate();
			String stodate = msg.getHeader().getPeriodToDate();
			getAttributeFromObject(con,"message_def_version","handling",sfromdate, msg.getTypeId(), buffer);
			String handling = buffer.toString();
			// The buffer still holds the handling value here, and getAttributeFromObject leaves
			// it unchanged on a null result. So when frequency is null in the database, this
			// variable holds the handling text instead.
			getAttributeFromObject(con, "message_def_version","frequency",sfromdate, msg.getTypeId(), buffer);
			String frequency = buffer.toString();
			Date fromdate = DateHelper.toDate(sfromdate);

			// A missing to-date is derived. When the original from-date contains Z, its first 19
			// characters (date and time to the second) are parsed instead and Z is appended to the
			// result, so a UTC from-date gives a UTC to-date.
			if (stodate == null) {
				Date todate = new Date();
				
				String orgFromTime = msg.getHeader().getOrgPeriodFromDate();
				if (orgFromTime.indexOf('Z') >= 0) {
					Date orgFromDate = DateHelper.toDate(orgFromTime.substring(0, 19));
					calcToDate(orgFromDate, frequency,todate);
				} else {
					calcToDate(fromdate, frequency,todate);
				}
				log.debug("new todate: " + todate);
				java.sql.Date d = new java.sql.Date(todate.getTime());
				stodate = DateHelper.toIsoDate(d);
				if (orgFromTime.indexOf('Z') >= 0) stodate = stodate + 'Z';
				msg.getHeader().setPeriodToDate(stodate);
			} else {
				// only checks that the given to-date can be parsed
				DateHelper.toDate(stodate);
			}

			msg.setTransmitStatus(OUTBOUND_READY);
			// With acknowledgement bypassed, a message already marked acknowledged still needs a
			// TO receiver.
			if (msg.isAckBypassed()) {
				if (msg.getAcknowledged() && msg.getHeader().getRecipientList().getToReceivers().size() == 0 ) {
					msg.setTransmitStatus(OUTBOUND_ERROR);
					msg.setAcknowledged(false);
					if (log.isDebugEnabled()) {
						log.debug("Acknowledged is set to Y but no TO receiver defined");
					}
					return;
				}
			}
			
			// SEMI and AUTO handling need a TO receiver whatever the bypass flag says.
			if ( ("SEMI".equalsIgnoreCase(handling) || "AUTO".equalsIgnoreCase(handling))
					&& (msg.getHeader().getRecipientList().getToReceivers().size() == 0 )) {
				msg.setTransmitStatus(OUTBOUND_ERROR);
				msg.setAcknowledged(false);
				if (log.isDebugEnabled()) {
					log.debug("Message handling is: " +handling+ " but no TO receiver defined");
				}
				return;
			}
			// Bypassed messages keep their acknowledgement. Otherwise SEMI acknowledges only when
			// duplicateMsg finds no earlier match, AUTO always acknowledges, MANUAL never does,
			// and any other handling leaves it unchanged.
			if (!msg.isAckBypassed()) {
				if ("SEMI".equalsIgnoreCase(handling)) {
					msg.setAcknowledged(!duplicateMsg(msg));
				} else if ("AUTO".equalsIgnoreCase(handling)) {
					msg.setAcknowledged(true);
				} else if ("MANUAL".equalsIgnoreCase(handling)) {
					msg.setAcknowledged(false);
				}
			} else {
				if (log.isDebugEnabled()) {
					log.debug("Acknowledged_ind is already defined in message .. skipping");
				}
			}
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw e;
		} catch (ParseException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} finally {
			ConnectionFactory.cleanUp(pstm, rs);
		}
	}
	

	// Writes the result into the passed Date rather than returning one. EVENT keeps the from-time;
	// DAY and WEEK add 1 and 7 calendar days; MONTH adds one month with the calendar clamping the
	// day, so day 31 followed by a 30-day month gives day 30. Any other value, null included,
	// throws.
	private void calcToDate(Date from, String frequency, Date to) throws MalformedMessageException {
		
		GregorianCalendar cal = new GregorianCalendar();
		
		cal.setTime(from);
		
		if("EVENT".equalsIgnoreCase(frequency)) {
			to.setTime(from.getTime());
		} else if("DAY".equalsIgnoreCase(frequency)) {
			cal.add(Calendar.DATE, 1);
			to.setTime(cal.getTimeInMillis());
		} else if("WEEK".equalsIgnoreCase(frequency)) {
			cal.add(Calendar.DATE, 7);
			to.setTime(cal.getTimeInMillis());
		} else if("MONTH".equalsIgnoreCase(frequency)) {
			cal.add(Calendar.MONTH, 1);
			to.setTime(cal.getTimeInMillis());
		} else {
			throw new MalformedMessageException("Cant calculate validToDate for this frequency: " + frequency);
		}
	}
	
    // Calls the database function ec_<table>.<attribute> for the object at the given date and puts
    // the result into value. Example: table message_def_version and attribute subject give
    // ec_message_def_version.subject(?, to_date(date, mask), '<='). No row or a null result leaves
    // value as it was.
    protected void getAttributeFromObject(Connection con, String table, String attribute, String date, String object_id, StringBuffer value) throws SQLException {

        String sql = "select ec_" + ValidationHelper.encodeForSQL(table.toLowerCase())
                + "." + ValidationHelper.encodeForSQL(attribute.toLowerCase())
                + "(?,to_date('" + ValidationHelper.encodeForSQL(date) +"', "+DBDATEFORMAT+"),'<=') AS value from dual";

        PreparedStatement pstm = null;
        ResultSet rs = null;

        try {
            pstm = con.prepareStatement(sql);
            pstm.setString(1, object_id);
            rs = pstm.executeQuery();

            if (rs.next()) {
            	String tmp = rs.getString("VALUE");
            	if (tmp != null) {
					// Earlier content is replaced only when a value exists.
					value.setLength(0);
	                value.insert(0,rs.getString("VALUE"));
            	}
            }
            
            if (log.isDebugEnabled()) {
            	log.debug("Calling package:" + sql + ", Result: " + value);
            }

        } catch (SQLException e) {
        	log.error("Got an exception: " + e.getMessage(), e);
            // The new exception keeps only table and attribute; the original is in the log.
            throw new SQLException ("Unable to get: " + attribute + " From: " + table);
        } finally {
            ConnectionFactory.cleanUp(pstm, rs);
        }
    }    
	
	// True when message_out already holds a message with the same sender, type, subject and period
	// dates whose TO recipients include the first TO receiver. Needs a sender and throws when
	// there is no TO receiver; the connection is obtained without the caller principal.
	protected boolean duplicateMsg(Message msg) throws MalformedMessageException {
	
		Connection con = null;
		PreparedStatement pstm = null;
		ResultSet rs = null;
		boolean dupe = false;

		String sender = msg.getHeader().getRecipientList().getSender().getContactID();
		String subjectDraft = msg.getHeader().getSubject();
		String messageType = msg.getTypeId();
		String fromDate = msg.getHeader().getPeriodFromDate();
		String toDate = msg.getHeader().getPeriodToDate();
		
		if(msg.getHeader().getRecipientList().getToReceivers().size() == 0) {
			throw new MalformedMessageException("No 'TO' receivers exists for this message");
		}
		// Only the first TO receiver is compared.
		String toRecipient = msg.getHeader().getRecipientList().getToReceivers().get(0).getContactID();
		
		toRecipient = ValidationHelper.encodeForSQL(toRecipient);

		String sql = 
		"SELECT * FROM MESSAGE_OUT m WHERE " +
		"m.COMPANY_CONTACT_ID = ? AND " +
		"m.OBJECT_ID = ? AND " +
		"m.SUBJECT = ? AND " +
		""+TODATE+" = m.VALID_FROM_DATE AND " +
		""+TODATE+" = m.VALID_TO_DATE AND "+
		"exists ( " +
		"select 1 from recipient r where r.message_no = m.message_no AND r.recipient_type = 'TO' AND r.object_id in (?)) " +
		"order by m.revision desc";
	
		if (log.isDebugEnabled()) {
			log.debug("Preparing query: " + sql);
		}

		try {
			con = ConnectionFactory.getConnection();
			pstm = con.prepareStatement(sql);
			
			pstm.setString(1, sender);
			pstm.setString(2, messageType);
			pstm.setString(3, subjectDraft);
			pstm.setString(4, fromDate);
			pstm.setString(5, toDate);
			pstm.setString(6, toRecipient);
			rs = pstm.executeQuery();

			if(rs.next()) {
				if (log.isDebugEnabled()) {
					log.debug("Found a dupe");
				}
				dupe = true;
			} else {
				if (log.isDebugEnabled()) {
					log.debug("No dupe found");
	
				}
			}
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} finally {
			ConnectionFactory.cleanUp(con, pstm, rs);
		}
		return dupe;
	}
	
	@SuppressWarnings("rawtypes")
	protected List<DistributionSet> getDistributionSet(Connection con, String typeId, Map params) throws DistributionListException {

		PreparedStatement pst = null;
		ResultSet rs = null;
		PreparedStatement setCodePst = null;
		ResultSet setCodeRs = null;
		
		int matchCount = 0;
		DistributionSet distSet = null;
//		First check number of parameters
		int paramCount = params.size();
		
		List<DistributionSet> distSetList = new ArrayList<DistributionSet>();

		String findDistrSetCodeSql = "select distribution_set_code from message_distr_conn where message_distribution_no = ?";
		String sql = 
			"select * from message_distribution d\n"+
			" where (not exists (\n"+
			" select p.parameter_name, p.parameter_value from message_distr_param p\n"+ 
			" where p.message_distribution_no = d.message_distribution_no\n";
		
		String setSql = "minus ( ";
		
		
		// Each entry becomes a one-row select of literal name and value, joined with union all,
		// and the union is subtracted from the stored parameters; two entries give two selects and
		// one union all. With no entries there is no minus, so the first branch needs a
		// distribution with no parameters.
		if(paramCount > 0) {

			Set names = params.keySet();
			Iterator i = names.iterator();
	
			while (i.hasNext()) {

				String pname = (String) i.next();
				String pvalue = (String) params.get(pname);
				
				pvalue = ValidationHelper.encodeForSQL(pvalue);
				
				setSql +=
						
				"\n select '"+ValidationHelper.encodeForSQL(pname)+"' as PARAMETER_NAME, '"+
				pvalue+"' as PARAMETER_VALUE from dual";
				if(i.hasNext() ) { setSql += "\n union all"; } 
			}
			setSql += "\n)";
			sql += setSql;
		}
	
		// Placeholder order: the count first, then the type for the first branch; the second
		// branch's type placeholder comes last and is bound at index 3.
		if(typeId != null) {
			sql += " ) \n and ? = (select count(*) from  message_distr_param p2 where p2.message_distribution_no = d.message_distribution_no)\n and d.object_id = ? )";
		} else {
			sql += " ) \n and ? = (select count(*) from  message_distr_param p2 where p2.message_distribution_no = d.message_distribution_no))\n";
		}
	
		// Value of the Report Name entry for the alternative branch; keeps its initial value when
		// params has no such key.
		String	pvalue = "";
		Set names = params.keySet();
		Iterator i = names.iterator();

		while (i.hasNext()) {
			String pname = (String) i.next();		
			if("Report Name".equals(pname)) {
				pvalue = ValidationHelper.encodeForSQL((String) params.get(pname));
			}
		}

		sql += "or \n";
		sql += "(not exists (\n";
		sql += "select p.parameter_name, p.parameter_value \n";
		sql += "from message_distr_param p \n";
		sql += "where p.message_distribution_no = d.message_distribution_no \n";
		sql += "minus ( \n";
		sql += "select 'Report Name' as PARAMETER_NAME, '"+pvalue+"' as PARAMETER_VALUE from dual \n";
		sql += "))\n";
		sql += "and 1 = (select count(*) from  message_distr_param p2 where p2.message_distribution_no = d.message_distribution_no) ";
		if(typeId != null) {
			sql += " and d.object_id = ? )";
		} else {
			sql += ")";
		}

		if (log.isDebugEnabled()) {
			log.debug("preparing: " + sql );
			log.debug("prepstatement (object_id):" +typeId);
			log.debug("prepstatement (count):" + paramCount);
		}
		try {
			
			pst = con.prepareStatement(sql);
			setCodePst = con.prepareStatement(findDistrSetCodeSql);
			
			// Bound to the number of given parameters, compared with each distribution's stored
			// count.
			pst.setInt(1, paramCount);
			if(typeId != null) {
				pst.setString(2, typeId);
				pst.setString(3, typeId);
			}
			rs = pst.executeQuery();
			while(rs.next()) {
				int messageDistrNr = rs.getInt("MESSAGE_DISTRIBUTION_NO");
				setCodePst.setInt(1, messageDistrNr);
				setCodeRs = setCodePst.executeQuery();
				String objectID = rs.getString("OBJECT_ID");
				String formatCode = rs.getString("FORMAT_CODE");
				// A distribution with no connected set code adds nothing and does not count as a
				// match.
				while(setCodeRs.next()) {
					matchCount++;
					distSet = new DistributionSet(objectID,formatCode,setCodeRs.getString("DISTRIBUTION_SET_CODE"), messageDistrNr);
					distSetList.add(distSet);
				}
			}
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new DistributionListException(e);
		} finally {
			ConnectionFactory.cleanUp(setCodePst, setCodeRs);
			ConnectionFactory.cleanUp(pst, rs);
		}
		// Zero means no set code at all, reported to callers as a missing distribution list.
		if (matchCount == 0) {
			log.error("Distribution set not found");
			throw new DistributionListNotFoundException("Distribution list not found");
		}
		return distSetList;
	}	
	
	// Adds a FROM recipient when a contact is found: first the company contact of the message
	// definition at the from-date, else the customised default mapped through
	// MessageDocumentHelper. Finding none only logs, and sendMessage then rejects the message; a
	// missing property is reported as MalformedMessageException.
	protected void setDefaultSender(Message msg) throws SQLException, NamingException, CreateException, MessageException {

		Connection con = null;
		CustomiseView view = null;
		CustomiseProperty custProperty = null;
		
		try {
			StringBuffer buffer = new StringBuffer();
			con = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			getAttributeFromObject(con, "message_def_version", "company_contact_id",
					msg.getHeader().getPeriodFromDate(), msg.getTypeId(), buffer);

			String msgContact = buffer.toString();

			if(msgContact == null || StringUtils.isEmpty(msgContact)) {
				if(log.isDebugEnabled()) {
					log.debug("Looking up :" + DEFAULT_MESSAGE_CONTACT_KEY);
				}
				view = CustomiseMgr.getCustomiseView();
				custProperty = view.getProperty(DEFAULT_MESSAGE_CONTACT_KEY);
				msgContact = custProperty.getValueString();
				msgContact =  MessageDocumentHelper.getMessageContact(msgContact);
			}
			if (log.isDebugEnabled()) {
				log.debug("Default message contact search result: " + msgContact);
			}

			if ((msgContact != null) && !(StringUtils.isEmpty(msgContact))) {
				Recipient r = new Recipient("FROM", msgContact, null);
				msg.getHeader().getRecipientList().addRecipient(r);
			} else {
				log.info("No default message contact defined");
			}
		} catch (SQLException e) {
			log.error ("ERROR:" + e.getMessage(), e);
			throw e;
		} catch (NamingException e) {
			log.error ("ERROR:" + e.getMessage(), e);
			throw e;
		} catch (EJBException e) {
			log.error ("ERROR:" + e.getMessage(), e);
			throw e;
		} catch (FinderException e) {
			log.error ("ERROR:" + e.getMessage(), e);
			throw new MalformedMessageException("Unable to find customized property: " +DEFAULT_MESSAGE_CONTACT_KEY,e);
		} finally {
			ConnectionFactory.cleanUp(con);
		}
	}
	
    // Returns the format code of the message definition that is marked default, or of its only
    // format when exactly one exists; null when none matches. Only the first row is read.
    public String getFormatCode(String messageId) throws SQLException, NamingException {

    	Connection con = null;
        PreparedStatement pstm = null;
        ResultSet rs = null;
        String formatCode = null;
        String sqlFormatCode = 
        	"select mf.format_code from message_definition m, message_format mf " +
        	"where mf.object_id = m.object_id AND m.object_id = ? AND " +
        	"(mf.default_ext_format_ind = 'Y' OR  " +
        	"(1 = (select count(*) from message_format mft where mft.object_id = m.object_id)))";
        try {

        	if (log.isDebugEnabled()) {
                log.debug("preparing: "  + sqlFormatCode);
                log.debug("prep1: "  + messageId);
        	}
            
            con = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
            pstm = con.prepareStatement(sqlFormatCode);
            pstm.setString(1, messageId);

            rs = pstm.executeQuery();
            
            if(rs.next()) {
                formatCode = rs.getString("FORMAT_CODE");
                
            }
            rs.close();
            rs = null;
        } finally {
            ConnectionFactory.cleanUp(con, pstm, rs);
        }
        return formatCode;
    }
}
