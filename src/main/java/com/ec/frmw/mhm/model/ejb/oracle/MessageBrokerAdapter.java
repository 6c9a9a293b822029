/*
 * Stores and queries message-broker messages in database tables through JDBC. An outbound envelope
 * becomes one message row per recipient, with delivery-method rows and an optional shared
 * attachment. Inbound rows are listed, handed out, accepted, rejected, acknowledged or resent by
 * changing their status and flags. The methods that touch the database take a connection from
 * ConnectionFactory.getMessageBrokerConnection and release it through ConnectionFactory.cleanUp in
 * a finally block, and most of them scope rows by the system reference read once into a static
 * field. Large text and binary columns are inserted as empty locators, then selected for update
 * and streamed into; journal, incoming and alert lists come back as XML built by
 * ResultSetToXMLConverter.
 */
package com.ec.frmw.mhm.model.ejb.oracle;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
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
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Implements IMessageBroker against the message broker tables. Instances hold no state of their
 * own; the only shared state is the static system reference, so a fresh instance behaves the same
 * as an old one.
 */
public class MessageBrokerAdapter
  implements IMessageBroker
{
  /**
   * Collects the column values of one outbound mhm_msg row while postMessages builds it. Its
   * defaults give a row with revision 0 and status PREPARED; postMessages switches the status to
   * ERROR when the recipient has no draft.
   */
  private class OutboundMessageRecord
  {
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
    /**
     * Stays 0 when there is no draft. postMessages binds this value with Integer.parseInt, so it
     * must always hold digits.
     */
    private String revision = "0";

    private String deliveryMethod1;

    private String deliveryMethod2;

    private String derivedFrom;

    private String acknowledged =  "N";

    /**
     * Bound as parameter 4 of the insert, so a recipient with a draft is stored as PREPARED.
     */
    private String status =  "PREPARED";

    /**
     * Holds the XML text of the draft. It stays null when there is no draft, which makes
     * postMessages skip the streaming step and leave the empty MESSAGE_ORIGINAL in place.
     */
    private String message;

    private OutboundMessageRecord() {
    }
  }

  /**
   * Appended after the base journal SELECT by journalGetMessages when derived rows are requested.
   * The first part keeps rows that have a DERIVED_FROM value, and the union adds the rows they
   * were derived from. Both parts project the same sixteen columns, which the union requires;
   * because it is UNION and not UNION ALL, a message that is both derived and a source appears
   * once.
   */
  private static final String DERIVED_ONLY_QUERY = " where derived_from is not null union SELECT CASE DIRECTION WHEN 'I' then 'IN' WHEN 'O' then 'OUT' END as DIRECTION, RECEIVED_DATE, LOADED_DATE, MSG_TYPE, SUBJECT, STATUS, SENDER, RECIPIENT, VALID_FROM, VALID_TO, REVISION, TRANSPORT, MESSAGE_ID, DERIVED_FROM, EXTERNAL_REF, EC_SYSTEM_REF from mhm_msg where message_id IN (select derived_from from mhm_msg  where derived_from is not null)";

  private static final Logger log = Logger.getLogger(MessageBrokerAdapter.class);

  private static final String nextNumberKey = "MHM_MSG";
  /**
   * Set once by the static block and used by most methods, either as the EC_SYSTEM_REF filter or
   * as the value written into new rows. If the property lookup throws, the error is logged and the
   * field stays null.
   */
  private static String ecSystemRef;

  static
  {
    try
    {
      // Surrounding blanks are trimmed so that a padded property value still compares equal to the
      // EC_SYSTEM_REF column values.
      ecSystemRef =  CustomiseMgr.getCustomiseView().getProperty("/com/ec/frmw/mhm/EC_SYSTEM_REF").getValueString().trim();
    }
    catch (NamingException|FinderException e)
    {
      log.error("Initializing static variable ecSystemRef", e);
    }
  }

  /**
   * Draws the next number for key MHM_MSG from the database function on its own short-lived
   * connection and returns it as text. The initial "1" is returned only when the query yields no
   * row. postMessages calls it once per recipient, and journalResendInboundMessage calls it once
   * per copy.
   */
  private String getNextAvailableMessageID() throws SQLException, NamingException
  {
    String messageId =  "1";

    String messageNoSQL =  "select EcDp_System_key.assignNextNumber('MHM_MSG') from dual";

    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();
      st = con.createStatement();
      if (log.isDebugEnabled())
        log.debug("Statement prepared for execution: " + messageNoSQL);


      rs = st.executeQuery(messageNoSQL);
      if (rs.next()) {
        messageId = rs.getString(1);
        if (log.isDebugEnabled())
          log.debug("The next available messageId is:" + messageId);


      }

    }
    finally
    {
      // Releases the connection, statement and result set together. It runs even when the query
      // throws, and the SQLException still propagates to the caller.
      ConnectionFactory.cleanUp(con, st, rs);
    }
    return messageId;
  }

  /**
   * Follows the same pattern as getNextAvailableMessageID but uses key MHM_MSG_ATT and returns an
   * int. postMessages treats any positive result as an attachment to link; 1 is returned when the
   * query yields no row.
   */
  private int getNextAvailableAttachmentID()
    throws SQLException, NamingException
  {
    int attachmentId = 1;

    String messageNoSQL =  "select EcDp_System_key.assignNextNumber('MHM_MSG_ATT') from dual";

    Connection con = null;
    Statement st = null;
    ResultSet rs = null;
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();
      st = con.createStatement();
      if (log.isDebugEnabled())
        log.debug("Statement prepared for execution: " + messageNoSQL);


      rs = st.executeQuery(messageNoSQL);
      if (rs.next()) {
        attachmentId = rs.getInt(1);
        if (log.isDebugEnabled())
          log.debug("The next available attachmentId is:" + attachmentId);


      }

    }
    finally
    {
      ConnectionFactory.cleanUp(con, st, rs);
    }
    return attachmentId;
  }

  /**
   * Writes the envelope into the outbound tables over one connection. The steps run in a fixed
   * order: first the optional attachment row and its BLOB, then, per address, a new message id,
   * the mhm_msg insert, the attachment link, the delivery-method rows and finally the XML streamed
   * into MESSAGE_ORIGINAL. SQL and naming failures, including those of the id lookups, are logged
   * and rethrown as MalformedMessageException.
   */
  @Override
  public void postMessages(MessageEnvelope messages)
    throws MessageException
  {
    log.info("The method postMessages was called.");

    // DIRECTION is fixed to 'O'. The three date parameters must be text in the
    // YYYY-MM-DD"T"HH24:MI:SS form, with a literal T between date and time. The three CLOB columns
    // start as empty locators so that MESSAGE_ORIGINAL can later be selected for update and
    // written. The fifteen placeholders are bound by position further down.
    String SQL_POST_MESSAGES =  "insert into mhm_msg (DIRECTION, MESSAGE_ID, EXTERNAL_REF, PRIORITY, STATUS, RECEIVED_DATE, MSG_TYPE, SUBJECT, SENDER, RECIPIENT, VALID_FROM, VALID_TO, REVISION, ACKNOWLEDGED, DERIVED_FROM, MESSAGE_ORIGINAL, MESSAGE_CONVERTED, LOG, EC_SYSTEM_REF) VALUES ('O', ?,?,?,?,to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),?,?,?,empty_clob(),empty_clob(),empty_clob(), ?)";

    String SQL_UPDATE_ATTACHMENT =  "UPDATE mhm_msg set ATTACHMENT_ID = ? WHERE MESSAGE_ID = ?";

    // Stays -1 when the envelope has no usable attachment, and the link update below runs only for
    // positive ids.
    int newAttachmentId = -1;

    // Debug-only dump of each recipient's draft and each attachment's size, done before any
    // database work.
    if (log.isDebugEnabled()) {
      Iterator it = messages.getAddressList().iterator();
      while (it.hasNext()) {
        MessageEnvelopeAddress address = (MessageEnvelopeAddress)it.next();
        Document messageDocument = messages.getMessageDraft(address);
        log.debug("Message to be sent to: " + address.getContactName());
        log.debug("-----------------------------------------------------------------");
        if (messageDocument != null)
        {
          log.debug(messageDocument.asXML());
        }
        else {
          log.debug("!!! The message is NULL !!!");
        }
        log.debug("-----------------------------------------------------------------");
      }
      log.debug("Message Attachment");
      log.debug("-----------------------------------------------------------------");

      it = messages.getAttachmentList().iterator();
      while (it.hasNext()) {
        MessageEnvelopeAttachment attachment = (MessageEnvelopeAttachment)it.next();
        log.debug(attachment.getFileName() + " " + attachment.getContent().length + " bytes.");
      }
      log.debug("-----------------------------------------------------------------");
    }

    Connection con = null;
    PreparedStatement pstm = null;
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();

      // The address iterator is taken here but consumed only after the attachment, if any, has
      // been stored, so that each recipient row can be linked to it.
      Iterator it = messages.getAddressList().iterator();

      // Only the first attachment of the envelope is stored; it is shared by all recipients' messages.
      if (messages.getAttachmentList().size() > 0)
      {

        // A null first element is skipped, which leaves newAttachmentId at -1.
        MessageEnvelopeAttachment envelopeAttachment = (MessageEnvelopeAttachment)messages.getAttachmentList().iterator().next();
        if (envelopeAttachment != null) {
          newAttachmentId = getNextAvailableAttachmentID();

          PreparedStatement firstAttachmentStmt = null;
          try {
            // The BLOB starts as EMPTY_BLOB so the new row holds a locator that the next query can
            // select for update and write through.
            String insertSQL =  "insert into mhm_msg_att (ATTACHMENT_ID, ATTACHMENT_NAME, ATTACHMENT) VALUES (?,?,EMPTY_BLOB())";
            firstAttachmentStmt = con.prepareStatement(insertSQL);

            firstAttachmentStmt.setInt(1, newAttachmentId);
            firstAttachmentStmt.setString(2, envelopeAttachment.getFileName());
            firstAttachmentStmt.executeUpdate();
          }
          finally {
            // Only the statement is closed here; the connection stays open for the rest of the
            // method.
            ConnectionFactory.cleanUp(firstAttachmentStmt, null);
          }



          PreparedStatement attachmentStmt = null;
          ResultSet attachmentRs = null;
          try {
            // FOR UPDATE locks the new attachment row and returns a writable BLOB locator.
            String sql =  "select attachment from mhm_msg_att where attachment_id = ? for update";

            attachmentStmt = con.prepareStatement(sql);
            attachmentStmt.setInt(1, newAttachmentId);
            attachmentRs = attachmentStmt.executeQuery();
            while (attachmentRs.next()) {
              Blob blob = attachmentRs.getBlob("ATTACHMENT");
              // Writes all content bytes from position 1. Closing the stream in try-with-resources
              // pushes the bytes into the BLOB before free releases the locator.
              try (OutputStream attachmentOutputStream = blob.setBinaryStream(1L)) {
                log.debug("Streaming the attachement to the message broker");
                attachmentOutputStream.write(envelopeAttachment.getContent());
              }
              catch (IOException e) {
                log.error("Got an exception: " + e.getMessage(), e);
                // A stream failure becomes MalformedMessageException. The outer catch handles only
                // SQLException and NamingException, so this exception passes through it, while the
                // finally blocks still release statement and connection.
                throw new MalformedMessageException(e);
              } finally {
                blob.free();
              }
            }
          } finally {
            ConnectionFactory.cleanUp(attachmentStmt, attachmentRs);
          }
        }
      }

      // Each address gets its own message id and row. All rows share the envelope's external
      // reference, received date and attachment.
      while (it.hasNext()) {
        MessageEnvelopeAddress address = (MessageEnvelopeAddress)it.next();
        Document messageDocument = messages.getMessageDraft(address);

        OutboundMessageRecord record = new OutboundMessageRecord();
        record.messageId = getNextAvailableMessageID();
        record.externalRef = messages.getMessageNo();
        record.receivedDate =  messages.getReceivedDate();
        record.recipient = address.getContactCode();

        // A missing draft still produces a row with status ERROR, and only id, external reference,
        // received date and recipient are set. The other text columns bind as null and the
        // revision as 0.
        if (messageDocument ==  null)
        {
          record.status =  "ERROR";
        } else {
          // Each header field is read at index 1 of the draft through MessageDocumentHelper. The
          // sender column takes the CompanyNumber attribute of the sender element.
          MessageDocumentHelper mdh = new MessageDocumentHelper(messageDocument);
          record.priority = mdh.getPriority(1);
          record.messageType = mdh.getMessageType(1);
          record.subject = mdh.getSubject(1);
          record.sender = mdh.getSender(1).attributeValue("CompanyNumber");
          record.validFrom = mdh.getPeriodFrom(1);
          record.validTo = mdh.getPeriodTo(1);
          record.revision = mdh.getRevision(1);
          // An empty or null revision falls back to 0 because parameter 12 is bound with
          // Integer.parseInt, which rejects empty text. For example, a draft revision of 3 binds
          // as 3, and a blank one binds as 0.
          if ((record.revision ==  null) || (record.revision.length() == 0)) {
            record.revision =  "0";
          }
          record.derivedFrom =  "";
          record.message = messageDocument.asXML();
        }

        if (log.isDebugEnabled()) {
          log.debug("Inserting with sql: " +
            SQL_POST_MESSAGES);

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
          log.debug("acknowledged : " + record.acknowledged);
          log.debug("delivery method 1 : " + record.deliveryMethod1);
          log.debug("delivery method 2 : " + record.deliveryMethod2);
          log.debug("derivedFrom : " + record.derivedFrom);
          log.debug("Done Writing the parameter list");
        }

        // The statement is prepared afresh for each recipient and closed right after
        // executeUpdate. pstm is then nulled so that the outer finally does not close it a second
        // time if a later step throws.
        pstm = con.prepareStatement(SQL_POST_MESSAGES);
        pstm.setString(1, record.messageId);
        pstm.setString(2, record.externalRef);
        pstm.setString(3, record.priority);
        pstm.setString(4, record.status);
        pstm.setString(5, record.receivedDate);
        pstm.setString(6, record.messageType);
        pstm.setString(7, record.subject);
        pstm.setString(8, record.sender);
        pstm.setString(9, record.recipient);
        pstm.setString(10, record.validFrom);
        pstm.setString(11, record.validTo);
        pstm.setInt(12, Integer.parseInt(record.revision));

        // ACKNOWLEDGED is bound as the literal N on every outbound row.
        pstm.setString(13,  "N");

        pstm.setString(14, record.derivedFrom);
        // The row is stamped with the static system reference, which the reading methods later
        // filter on.
        pstm.setString(15, ecSystemRef);

        pstm.executeUpdate();
        ConnectionFactory.cleanUp(pstm, null);
        pstm = null;



        // Links this recipient's row to the shared attachment row, so several message rows can
        // point to one ATTACHMENT_ID.
        if (newAttachmentId > 0) {
          PreparedStatement updateAttachmentStmt = null;
          try {
            updateAttachmentStmt = con.prepareStatement(SQL_UPDATE_ATTACHMENT);
            updateAttachmentStmt.setInt(1, newAttachmentId);
            updateAttachmentStmt.setString(2, record.messageId);
            updateAttachmentStmt.executeUpdate();
          } finally {
            ConnectionFactory.cleanUp(updateAttachmentStmt, null);
          }
        }


        String SQL_INSERT_DELIVERY =  "insert into mhm_msg_dm (MESSAGE_ID, PRIORITY, METHOD, ADDRESS) VALUES(?,?,?,?)";

        // Each delivery method of the address becomes one mhm_msg_dm row. priority counts up from
        // 1 in list order, so three methods get priorities 1, 2 and 3.
        Iterator deliveryMethodIterator = address.getDeliveryMethodList().iterator();

        int priority = 1;
        while (deliveryMethodIterator.hasNext()) {
          MessageEnvelopeAddress.DeliveryMethod deliveryMethod = (MessageEnvelopeAddress.DeliveryMethod)deliveryMethodIterator.next();

          PreparedStatement deliveryStmt = null;
          try {
            deliveryStmt = con.prepareStatement(SQL_INSERT_DELIVERY);
            deliveryStmt.setString(1, record.messageId);
            deliveryStmt.setInt(2, priority++);
            deliveryStmt.setString(3, deliveryMethod.getProtocol());
            deliveryStmt.setString(4, deliveryMethod.getAddress());

            int numberOfInsertedDeliveryMethods = deliveryStmt.executeUpdate();
            log.debug("Number of updated rows in DM table = " + numberOfInsertedDeliveryMethods);
          } finally {
            ConnectionFactory.cleanUp(deliveryStmt, null);
          }
        }



        // Only recipients with a draft get their XML written. The row was inserted with an empty
        // CLOB, which is now selected for update and overwritten from position 1.
        if (record.message != null) {
          PreparedStatement messageStmt = null;
          ResultSet messageRs = null;
          try {
            String sql =  "select message_original from mhm_msg where message_id = ? for update";

            messageStmt = con.prepareStatement(sql);
            messageStmt.setString(1, record.messageId);
            messageRs = messageStmt.executeQuery();
            while (messageRs.next()) {
              try {
                log.debug("Streaming the message to the message broker");

                Clob clob = messageRs.getClob("MESSAGE_ORIGINAL");
                // Closing the writer, which try-with-resources does before the finally block,
                // pushes the XML into the CLOB; free then releases the locator.
                try (Writer writer = clob.setCharacterStream(1L)) {
                  writer.write(record.message);
                } finally {
                  clob.free();
                }

              }
              catch (IOException e)
              {
                log.error("Got an exception: " + e.getMessage(), e);
                throw new MalformedMessageException(e);
              }
            }
          } finally {
            ConnectionFactory.cleanUp(messageStmt, messageRs);
          }
        }
      }
    } catch (SQLException|NamingException e) {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MalformedMessageException(e);
    } finally {
      // pstm is still open here only if a failure hit between its prepare and its cleanUp;
      // otherwise it is already null.
      ConnectionFactory.cleanUp(con, pstm, null);
    }
  }

  /**
   * Builds one query from up to three parts and hands out at most one accepted inbound message id,
   * which it marks PENDING. Messages whose type is in neither collection come from the first part.
   * Semiautomatic types need revision 0 or an acknowledged row, and manual types always need an
   * acknowledged row. Nothing matching yields an empty collection.
   */
  @Override
  public Collection getIncomingMessages(Collection manualMessageTypes, Collection semiautomaticMessageTypes, int maxEntries)
    throws MessageException
  {
    log.info("The getIncomingMessages method was called.");

    Collection<String> incomingMessages = new LinkedList();

    StringBuilder sql = new StringBuilder();

    StringBuilder sqlSemiautomaticMsgTypeIn = new StringBuilder();

    StringBuilder sqlManualMsgTypeIn = new StringBuilder();

    List<String> paramsMsgTypeNotIn = new LinkedList();
    List<String> paramsSemiautomaticMsgTypeIn = new LinkedList();
    List<String> paramsManualMsgTypeIn = new LinkedList();


    sql.append("select message_id, PRIORITY, RECEIVED_DATE from mhm_msg t where ");


    // The NOT IN list collects both kinds of types, so those messages reach the result only
    // through their own union parts. With both collections empty, the query is just the base
    // condition on status, direction and system reference.
    if ((!semiautomaticMessageTypes.isEmpty()) || (!manualMessageTypes.isEmpty())) {
      sql.append("MSG_TYPE NOT IN (");

      if (!semiautomaticMessageTypes.isEmpty()) {
        sqlSemiautomaticMsgTypeIn.append("union all select message_id, PRIORITY, RECEIVED_DATE ");

        sqlSemiautomaticMsgTypeIn.append("from mhm_msg t where MSG_TYPE IN ( ");


        Iterator semi = semiautomaticMessageTypes.iterator();
        while (semi.hasNext()) {
          // The comma for the NOT IN list is decided by the shared list, while the IN list has its
          // own check. Types A and B therefore give "?, ?" in both lists.
          sql.append(paramsMsgTypeNotIn.isEmpty() ?  "?" :  ", ?");


          sqlSemiautomaticMsgTypeIn.append(paramsSemiautomaticMsgTypeIn.isEmpty() ?  "?" :  ", ?");


          String param = (String)semi.next();
          paramsMsgTypeNotIn.add(param);
          paramsSemiautomaticMsgTypeIn.add(param);
        }


        // A semiautomatic message qualifies at revision 0 even without acknowledgement; any later
        // revision needs acknowledged = 'Y'.
        sqlSemiautomaticMsgTypeIn.append(" ) and (revision = 0 or acknowledged = 'Y') ")
          .append("and status = 'ACCEPTED' and DIRECTION = 'I' and EC_SYSTEM_REF = ?");

        // The reference is added after the type values so it lines up with the EC_SYSTEM_REF
        // placeholder at the end of this part.
        paramsSemiautomaticMsgTypeIn.add(ecSystemRef);
      }

      if (!manualMessageTypes.isEmpty()) {
        sqlManualMsgTypeIn.append("union all select message_id, PRIORITY, RECEIVED_DATE ");

        sqlManualMsgTypeIn.append("from mhm_msg t where MSG_TYPE IN ( ");


        Iterator manual = manualMessageTypes.iterator();
        while (manual.hasNext()) {
          // Manual types continue the same NOT IN list, so its comma check already sees any
          // semiautomatic entries. One semiautomatic type S and one manual type M give "?, ?"
          // bound to S, then M.
          sql.append(paramsMsgTypeNotIn.isEmpty() ?  "?" :  ", ?");


          sqlManualMsgTypeIn.append(paramsManualMsgTypeIn.isEmpty() ?  "?" :  ", ?");


          String param = (String)manual.next();
          paramsMsgTypeNotIn.add(param);
          paramsManualMsgTypeIn.add(param);
        }


        // This ORDER BY ends the whole compound query, so when manual types are given the first
        // row is the one with the lowest PRIORITY value and, among equals, the earliest
        // RECEIVED_DATE. Without manual types there is no ORDER BY.
        sqlManualMsgTypeIn.append(" ) ")
          .append("and acknowledged = 'Y' ")
          .append("and status = 'ACCEPTED' ")
          .append("and DIRECTION = 'I' and EC_SYSTEM_REF = ? order by PRIORITY, RECEIVED_DATE ");

        paramsManualMsgTypeIn.add(ecSystemRef);
      }
      sql.append(") AND ");
    }

    // The first part always carries these base conditions. Its EC_SYSTEM_REF placeholder is bound
    // right after the NOT IN values.
    sql.append(" status = 'ACCEPTED' and DIRECTION = 'I' and EC_SYSTEM_REF = ? ");

    // The parts are appended in the same order in which the parameter lists are bound below.
    sql.append(sqlSemiautomaticMsgTypeIn);

    sql.append(sqlManualMsgTypeIn);

    log.debug("sql code incoming: " + sql);

    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      conn = ConnectionFactory.getMessageBrokerConnection();
      st = conn.prepareStatement(sql.toString());

      // For example, one semiautomatic type S and one manual type M bind seven values: S, M, ref,
      // S, ref, M, ref.
      int counter = 1;
      for (String param : paramsMsgTypeNotIn) {
        st.setString(counter++, param);
      }
      st.setString(counter++, ecSystemRef);

      for (String param : paramsSemiautomaticMsgTypeIn) {
        st.setString(counter++, param);
      }

      for (String param : paramsManualMsgTypeIn) {
        st.setString(counter++, param);
      }

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }

      rs = st.executeQuery();
      // Only the first message found is handed out and marked as PENDING.
      if (rs.next()) {
        String messageID = rs.getString("MESSAGE_ID");
        incomingMessages.add(messageID);

        // The query resources are released before st is reused for the status update; the
        // connection stays open for it.
        ConnectionFactory.cleanUp(st, rs);

        // Marking the row PENDING keeps later calls from handing it out again, since every part
        // selects only ACCEPTED rows.
        st = conn.prepareStatement("update mhm_msg set STATUS='PENDING' where MESSAGE_ID = ?");

        st.setString(1, messageID);


        st.executeUpdate();
      }
    }
    catch (SQLException|NamingException e) {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, st, rs);
    }

    return incomingMessages;
  }

  /**
   * Returns the converted text, or the string Empty when the row is missing or the CLOB is null.
   * Failures are logged and reach the caller.
   */
  @Override
  public String getConvertedMessage(String messageId)
    throws MessageException, EJBException
  {
    log.info("The getConvertedMessage method was called.");

    String content =  "Empty";
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    String sql =  "select MESSAGE_CONVERTED from mhm_msg where message_id = ?  and EC_SYSTEM_REF = ?";
    try {
      conn = ConnectionFactory.getMessageBrokerConnection();
      st = conn.prepareStatement(sql);
      st.setString(1, messageId);
      st.setString(2, ecSystemRef);
      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }
      rs = st.executeQuery();
      if ((rs.next()) && (rs.getClob("MESSAGE_CONVERTED") != null)) {
        // The CLOB is fetched again after the null test. The reader and writer are closed by
        // try-with-resources before free releases the locator.
        Clob clob = rs.getClob("MESSAGE_CONVERTED");
        try (Reader reader = clob.getCharacterStream(); StringWriter w = new StringWriter()) {
          // Reads in 4096-character chunks until read returns -1. A chunk may be shorter than the
          // buffer, so only readLen characters are copied each time.
          char[] charBuf = new char[4096];

          int readLen;
          while ((readLen = reader.read(charBuf)) >= 0) {
            w.write(charBuf, 0, readLen);
          }
          content = w.toString();
        }
        finally {
          clob.free();
        }
        if (log.isDebugEnabled()) {
          log.debug("Retrieved converted message: " + content);
        }
      }

    }
    catch (SQLException|NamingException|IOException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, st, rs);
    }

    return content;
  }

  /**
   * Returns the MESSAGE_ORIGINAL text in the same way getConvertedMessage returns the converted
   * one. The result is Empty when no row matches the id and system reference or when the CLOB is
   * null. Failures are logged and rethrown as MessageException.
   */
  @Override
  public String getOriginalMessage(String messageId)
    throws MessageException, EJBException
  {
    log.info("The getOriginalMessage method was called.");

    String content =  "Empty";
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    try {
      conn = ConnectionFactory.getMessageBrokerConnection();

      String sql =  "select MESSAGE_ORIGINAL from mhm_msg where message_id = ? and EC_SYSTEM_REF = ?";
      st = conn.prepareStatement(sql);
      st.setString(1, messageId);
      st.setString(2, ecSystemRef);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }

      rs = st.executeQuery();
      if (rs.next()) {
        Clob clob = rs.getClob("MESSAGE_ORIGINAL");
        if (clob != null) {
          try (Reader reader = clob.getCharacterStream()) {
            char[] charBuf = new char[4096];
            StringWriter w = new StringWriter();
            int readLen;
            while ((readLen = reader.read(charBuf)) >= 0) {
              w.write(charBuf, 0, readLen);
            }
            content = w.toString();
          }
          finally {
            clob.free();
          }
        }
        if (log.isDebugEnabled()) {
          log.debug("Retrieved original message: " + content);
        }
      }

    }
    catch (SQLException|NamingException|IOException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, st, rs);
    }

    return content;
  }

  /**
   * Sets the status of the matching row and, when text is given, appends it to the LOG column
   * after a newline. The old log is read before the status update. For an old log A and text B,
   * the stored log becomes A, a newline, then B. An id not found for this system reference only
   * logs a warning and changes nothing.
   */
  @Override
  public void setMessageStatus(String messageId, String status, String text)
    throws MessageException, EJBException
  {
    log.info("The setMessageStatus method was called [" + messageId + "] [" + status + "] [" + text + "].");

    Connection con = null;
    PreparedStatement messageStmt = null;
    ResultSet messageRs = null;
    try {
      con = ConnectionFactory.getMessageBrokerConnection();

      String selectSql =  "select direction, log from mhm_msg where message_id = ?  and EC_SYSTEM_REF = ?";

      messageStmt = con.prepareStatement(selectSql);

      messageStmt.setString(1, messageId);
      messageStmt.setString(2, ecSystemRef);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + selectSql);
      }

      messageRs = messageStmt.executeQuery();
      if (!messageRs.next()) {
        log.warn("The message " + messageId + " was not found in the mhm_msg table.");

        // Returning here still runs the finally block, which closes the open statement and result
        // set.
        return;
      }

      // The whole LOG text is read as a string. The result set and statement are closed right away
      // so that messageStmt can hold the update statement.
      String logOld = messageRs.getString("LOG");
      messageRs.close();
      messageStmt.close();

      messageStmt = con.prepareStatement("update mhm_msg set status = ? where message_id = ?  and EC_SYSTEM_REF = ?");

      messageStmt.setString(1, status);
      messageStmt.setString(2, messageId);
      messageStmt.setString(3, ecSystemRef);
      messageStmt.executeUpdate();
      messageStmt.close();
      // Nulled so that the finally block does not close this statement again.
      messageStmt = null;

      if (text != null) {
        String updateLogSql =  "UPDATE mhm_MSG SET LOG = ? WHERE MESSAGE_ID = ?  and EC_SYSTEM_REF = ?";

        PreparedStatement updateLog = con.prepareStatement(updateLogSql);
        updateLog.setString(1, logOld + "\n" + text);
        updateLog.setString(2, messageId);
        updateLog.setString(3, ecSystemRef);

        updateLog.executeUpdate();
        updateLog.close();
      }
    }
    catch (SQLException|NamingException e) {
      log.error("Got an error setting message status: " + e.getMessage());
      throw new MessageException("Got an error setting message status: " + e.getMessage(), e);
    }
    finally {
      ConnectionFactory.cleanUp(con, messageStmt, messageRs);
    }
    log.info("leaving method");
  }

  /**
   * Returns a MESSAGE_JOURNAL document of the messages matching the filters, newest first, limited
   * to message types the session user has direct object access to. Status and type are used as
   * LIKE patterns exactly as given. Empty sender, recipient or subject become %, and direction is
   * cut to its first letter. When deriveFrom is Y in any case, the base select is wrapped with the
   * derived-only union before the filters apply.
   */
  @Override
  public Document journalGetMessages(String periodFrom, String periodTo, String validFrom, String validTo, String direction, String status, String sender, String recipient, String subject, String type, String deriveFrom)
    throws MessageException, EJBException
  {
    log.info("The journalGetMessages method was called.");

    log.info(periodFrom);
    log.info(periodTo);
    log.info(validFrom);
    log.info(validTo);

    // direction must be non-null and at least one character long; otherwise substring throws here,
    // before any query runs.
    log.info(direction.substring(0, 1));
    log.info(status);
    log.info(sender);
    log.info(recipient);
    log.info(subject);
    log.info(type);
    log.info(deriveFrom);

    // Only the yyyy-MM-dd prefix of each value counts. SimpleDateFormat.parse stops once the
    // pattern is matched, so trailing text such as a time part is ignored.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    Date datumTo;
    Date validfrom;
    Date validto;
    Date datumFrom;
    try {
      datumFrom = dateFormat.parse(periodFrom);
      // The end of the received period moves to midnight after the given
      // day, so the upper bound can be exclusive.
      datumTo = new Date(dateFormat.parse(periodTo).getTime() + DatabaseHelper.MILLISECONDS_PER_DAY);

      // An empty or null bound widens to the first day of 1900 or the last day of 2100. A given
      // validTo is moved one day on, like periodTo, so that a validTo of day D binds as midnight
      // starting D+1 and the whole of day D is included.
      if ((validFrom == null) || ("".equals(validFrom))) {
        validfrom = dateFormat.parse("1900-01-01T00:00:00");
      } else {
        validfrom = dateFormat.parse(validFrom);
      }
      if ((validTo == null) || ("".equals(validTo))) {
        validto = dateFormat.parse("2100-12-31T00:00:00");
      } else {
        validto = new Date(dateFormat.parse(validTo).getTime() + DatabaseHelper.MILLISECONDS_PER_DAY);
      }
    } catch (ParseException e) {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    }

    String sql =  "SELECT CASE DIRECTION WHEN 'I' then 'IN' WHEN 'O' then 'OUT' END as DIRECTION, RECEIVED_DATE, LOADED_date, MSG_TYPE, SUBJECT, STATUS, SENDER, RECIPIENT, VALID_FROM, VALID_TO, REVISION, TRANSPORT, MESSAGE_ID, DERIVED_FROM, EXTERNAL_REF, EC_SYSTEM_REF from mhm_msg ";

    // Wrapping the union in SELECT * FROM (...) lets the WHERE clause below filter both halves at
    // once.
    if ("Y".equalsIgnoreCase(deriveFrom))
      sql =  "SELECT * FROM (" + sql + getDerivedOnlyQuery() + ")";

    // The twelve placeholders are bound in order below. The validity test keeps messages whose
    // period overlaps the requested one: VALID_TO not before its start and VALID_FROM before its
    // end. The last placeholder is the user id passed to hasDirectObjectAccess.
    sql = sql +  " where STATUS like ? and DIRECTION like ? and ( SENDER like ? OR SENDER is NULL) and ( RECIPIENT like ? or RECIPIENT is NULL) and ( SUBJECT like ? OR SUBJECT IS NULL) and MSG_TYPE like ? and (RECEIVED_DATE >= ? and RECEIVED_DATE < ?) and (VALID_TO >= ? and VALID_FROM < ?) and EC_SYSTEM_REF = ? and ECDP_OBJECTS_PARTITION.hasDirectObjectAccess(?,ecdp_objects.GetObjIDFromCode('MESSAGE_DEFINITION',MSG_TYPE),'MESSAGE_DEFINITION') = 'Y'";
    // Within one received date, ERROR rows sort first, NOTLOADED rows second and the rest after,
    // then by message id.
    sql = sql +  " order by RECEIVED_DATE DESC, CASE STATUS WHEN 'ERROR' THEN '1' WHEN 'NOTLOADED' THEN '2' ELSE '3' END, message_id";

    if (log.isDebugEnabled()) {
      log.debug("Statement prepared for execution: " + sql);
    }

    Document journalDoc = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      con = ConnectionFactory.getMessageBrokerConnection();
      stmt = con.prepareStatement(sql);

      int param = 1;
      stmt.setString(param++, status);
      stmt.setString(param++, direction.substring(0, 1) + "%");
      // An empty sender, recipient or subject becomes %. The SQL also admits rows where that
      // column is NULL, which % alone would not match.
      stmt.setString(param++, "".equals(sender) ?  "%" : sender);
      stmt.setString(param++, "".equals(recipient) ?  "%" : recipient);
      stmt.setString(param++, "".equals(subject) ?  "%" : subject);
      stmt.setString(param++, type);
      // The parsed values are midnights; both upper bounds were already moved one day on, which
      // makes the < comparisons exclusive.
      stmt.setDate(param++, new java.sql.Date(datumFrom.getTime()));
      stmt.setDate(param++, new java.sql.Date(datumTo.getTime()));
      stmt.setDate(param++, new java.sql.Date(validfrom.getTime()));
      stmt.setDate(param++, new java.sql.Date(validto.getTime()));
      stmt.setString(param++, ecSystemRef);
      // The session user id is passed as text and checked on each row against the object of its
      // message type.
      stmt.setString(param++, String.valueOf(ECSessionContext.getUserId()));

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }
      rs = stmt.executeQuery();

      ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
      if (log.isDebugEnabled()) {
        log.debug("Converted resultset to XML:" + conv);
      }
      conv.setResultSet(rs, "MESSAGE_JOURNAL");
      conv.addPrimaryKey("MESSAGE_ID");

      log.debug("Starting to add my own attribute: ");
      journalDoc = conv.toXML(1);
    }
    catch (SQLException|NamingException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(con, stmt, rs);
    }

    return journalDoc;
  }

  /**
   * Inbound rows: ERROR becomes ACKNOWLEDGEDERROR and NOTLOADED becomes ACKNOWLEDGEDNOTLOADED.
   * Outbound rows: only ERROR changes; a NOTLOADED row is matched, but decode keeps its status.
   * SQL failures are logged and reach the caller.
   */
  @Override
  public void journalIssueAcknowledged(String messageId)
    throws MessageException, EJBException
  {
    log.info("The journalIssueAcknowledged method was called.");

    Connection conn = null;
    PreparedStatement st = null;
    try {
      conn = ConnectionFactory.getMessageBrokerConnection();
      // decode maps ERROR and NOTLOADED to their acknowledged forms and keeps any other status
      // unchanged. The WHERE clause already limits the rows to those two statuses.
      String sql_in =  "update mhm_msg set status = decode(status,'ERROR','ACKNOWLEDGEDERROR','NOTLOADED','ACKNOWLEDGEDNOTLOADED',status,status) where status in (?,?) and message_id = ? and direction = 'I' and EC_SYSTEM_REF = ?";
      if (log.isDebugEnabled()) {
        log.debug(sql_in);
      }
      st = conn.prepareStatement(sql_in);
      st.setString(1,  "ERROR");
      st.setString(2,  "NOTLOADED");
      st.setString(3, messageId);
      st.setString(4, ecSystemRef);
      int rows = st.executeUpdate();
      if (log.isDebugEnabled()) {
        log.debug("Updated " + rows + " in mhm_msg with direction IN");
      }
      // The inbound statement is closed before st is reused for the outbound update.
      st.close();

      String sql_out =  "update mhm_msg set status = decode(status,'ERROR','ACKNOWLEDGEDERROR',status,status) where status in (?,?) and message_id = ? and direction = 'O'";
      if (log.isDebugEnabled()) {
        log.debug(sql_out);
      }
      st = conn.prepareStatement(sql_out);
      st.setString(1,  "ERROR");
      st.setString(2,  "NOTLOADED");
      st.setString(3, messageId);

      rows = st.executeUpdate();
      if (log.isDebugEnabled())
        log.debug("Updated " + rows + " in mhm_msg with direction OUT");
    }
    catch (SQLException|NamingException e) {
      log.error(e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, st, null);
    }
  }

  /**
   * Copies an inbound message into a new inbound row with a fresh id, status PENDING, acknowledged
   * N, the database time as received and loaded date, DERIVED_FROM set to the old id and the same
   * attachment id. The supplied text is written as its MESSAGE_ORIGINAL, while its converted text
   * and log start empty. The source row's delivery methods are then copied under the new id. SQL
   * and naming failures are rethrown as MessageException naming the source id.
   */
  @Override
  public void journalResendInboundMessage(String messageId, String message)
    throws MessageException, EJBException
  {
    log.info("The journalResendInboundMessage method was called.");

    log.debug(" journal resend");
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try {
      // The new id is drawn first, on its own connection, before the copy insert runs.
      String newMessageId = getNextAvailableMessageID();

      // INSERT ... SELECT copies the source row inside the database. The system reference and the
      // new id are placed into the SQL text as quoted literals, and only the source id is a bind
      // parameter. If no inbound row has that id, nothing is inserted and the CLOB step below
      // finds no row.
      String sql =  new StringBuilder().append(" insert into mhm_msg ").append("(DIRECTION,EC_SYSTEM_REF,MESSAGE_ID,EXTERNAL_REF,MB_REF,PRIORITY,STATUS,RECEIVED_DATE,MSG_TYPE,SUBJECT,SENDER,RECIPIENT,VALID_FROM,VALID_TO,REVISION,ACKNOWLEDGED,TRANSPORT,DERIVED_FROM,MESSAGE_ORIGINAL,MESSAGE_CONVERTED,ATTACHMENT_ID,LOADED_DATE,LOG) ").append("select   ").append(" 'I' DIRECTION").append(",'" + ecSystemRef + "' EC_SYSTEM_REF  ").append(", '" + newMessageId + "' MESSAGE_ID ").append(" ,EXTERNAL_REF ").append(" ,MB_REF ").append(" ,PRIORITY ").append(" ,'" + "PENDING" + "' STATUS ").append(" ,sysdate RECEIVED_DATE ").append(" ,MSG_TYPE ").append(" ,SUBJECT ").append(" ,SENDER ").append(" ,RECIPIENT ").append(" ,VALID_FROM ").append(" ,VALID_TO ").append(" ,REVISION ").append(" ,'N' ACKNOWLEDGED ").append(" ,TRANSPORT ").append(" ,MESSAGE_ID AS DERIVED_FROM ").append(" ,EMPTY_CLOB() MESSAGE_ORIGINAL ").append(" ,EMPTY_CLOB() MESSAGE_CONVERTED ").append(" ,ATTACHMENT_ID").append(" ,sysdate LOADED_DATE").append(" ,EMPTY_CLOB() LOG ").append(" from mhm_msg ").append(" where message_id = ? and direction = 'I'").toString();

      log.debug("sql: " + sql);
      conn = ConnectionFactory.getMessageBrokerConnection();
      stmt = conn.prepareStatement(sql);

      stmt.setString(1, messageId);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }

      stmt.executeUpdate();

      stmt.close();

      stmt = null;



      // The new row's empty MESSAGE_ORIGINAL is selected for update so the supplied text can be
      // written through its locator.
      stmt = conn.prepareStatement("select MESSAGE_ORIGINAL from mhm_msg where message_id = ? and direction = 'I' for update");

      stmt.setString(1, newMessageId);
      rs = stmt.executeQuery();

      if (rs.next()) {
        Writer writer = null;
        try {
          Clob clob = rs.getClob("MESSAGE_ORIGINAL");
          writer = clob.setCharacterStream(1L);
          writer.write(message);
        } catch (IOException e) {
          log.error("Got an exception: " + e.getMessage(), e);
          throw new MalformedMessageException(e);
        }
        finally {
          if (writer != null) {
            // Closing the writer pushes the written text into the CLOB.
            writer.close();
          }
        }
      }
      // The first connection is released here, and a second one is taken for the delivery-method
      // copy.
      ConnectionFactory.cleanUp(conn, stmt, rs);

      // Each delivery-method row of the source id is copied under the new id, keeping its
      // priority, method and address.
      sql =  new StringBuilder().append(" insert into mhm_msg_dm ").append(" (MESSAGE_ID,PRIORITY,METHOD,ADDRESS) ").append(" select  ").append("'" + newMessageId + "' MESSAGE_ID ").append(" ,PRIORITY ").append(" ,METHOD ").append(" ,ADDRESS ").append(" from mhm_msg_dm ").append(" where message_id = ?").toString();

      conn = ConnectionFactory.getMessageBrokerConnection();
      stmt = conn.prepareStatement(sql);
      stmt.setString(1, messageId);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }

      stmt.executeUpdate();
    } catch (SQLException|NamingException|IOException e) {
      log.error("Got an error resending message: " + messageId + " - " + e.getMessage());
      throw new MessageException("Got an error resending message: " + messageId + " - " + e.getMessage(), e);
    }
    finally {
      ConnectionFactory.cleanUp(conn, stmt, rs);
    }
  }

  /**
   * Returns Empty when the row or log is missing. Errors are logged and reach the caller.
   */
  @Override
  public String journalGetMessageLog(String messageId)
    throws MessageException, EJBException
  {
    log.info("The journalGetMessageLog method was called.");

    String content =  "Empty";
    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    String sql =  "select LOG from mhm_msg where message_id = ? and EC_SYSTEM_REF = ?";
    try {
      conn = ConnectionFactory.getMessageBrokerConnection();
      st = conn.prepareStatement(sql);
      st.setString(1, messageId);
      st.setString(2, ecSystemRef);
      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }
      rs = st.executeQuery();
      if ((rs.next()) && (rs.getClob("LOG") != null)) {
        Clob clob = rs.getClob("LOG");
        // Reads the LOG CLOB in 4096-character chunks until the reader returns -1, copying only
        // readLen characters each time.
        Reader reader = clob.getCharacterStream();
        char[] charBuf = new char[4096];
        StringWriter w = new StringWriter();

        int readLen;
        while ((readLen = reader.read(charBuf)) >= 0) {
          w.write(charBuf, 0, readLen);
        }
        reader.close();

        content = w.toString();
      }
    }
    catch (SQLException|NamingException|IOException e) {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, st, rs);
    }
    return content;
  }

  /**
   * Looks up the attachment linked to a message id and returns its name and bytes. It returns null
   * when the message has no attachment, the attachment name is null or the BLOB is null.
   */
  @Override
  public MessageAttachment journalGetMessageAttachment(String messageId)
    throws MessageException, EJBException
  {
    log.info("The journalGetMessageAttachment method was called.");

    Connection conn = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    MessageAttachment messageAttachment = null;
    // A message with no ATTACHMENT_ID makes the subquery yield null, and comparing with null
    // matches no attachment row.
    String sql =  "select * from MHM_MSG_ATT att where att.attachment_id = ( select m.attachment_id from MHM_MSG m where m.message_id = ?)";
    if (log.isDebugEnabled()) {
      log.debug("Statement prepared for execution: " + sql);
    }
    try {
      conn = ConnectionFactory.getMessageBrokerConnection();
      st = conn.prepareStatement(sql);
      st.setString(1, messageId);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }
      rs = st.executeQuery();
      if (rs.next()) {
        // An attachment row whose name is null is treated as no attachment.
        if (rs.getString("ATTACHMENT_NAME") != null) {
          if (log.isDebugEnabled()) {
            log.debug("Getting attachment name " + rs.getString("ATTACHMENT_NAME"));
          }
          Blob blob = rs.getBlob("ATTACHMENT");
          if (blob != null)
            try (InputStream is = blob.getBinaryStream()) {
              // The whole BLOB is read into memory before the stream is closed and the locator
              // freed.
              messageAttachment = new MessageAttachment(rs.getString("ATTACHMENT_NAME"), copyInputstreamToByteArray(is));
            } finally {
              blob.free();
            }
        }
      }
      else if (log.isDebugEnabled()) {
        log.debug("No attachment found for messageId: " + messageId);
      }
    }
    catch (SQLException|NamingException|IOException e) {
      log.error("Got an exception: " + e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(conn, st, rs);
    }
    return messageAttachment;
  }

  /**
   * Reads the stream to its end in 4096-byte chunks and returns all the bytes; a null stream gives
   * null. The caller owns the stream and closes it.
   */
  private byte[] copyInputstreamToByteArray(InputStream is)
    throws IOException
  {
    if (is == null) {
      return null;
    }

    byte[] buffer = new byte[4096];
    try (ByteArrayOutputStream bao = new ByteArrayOutputStream()) {
      int bufferLen;
      while ((bufferLen = is.read(buffer)) >= 0) {
        bao.write(buffer, 0, bufferLen);
      }
      return bao.toByteArray();
    }
  }

  /**
   * Lists the accepted inbound messages of this system as a MESSAGE_IN document. They are filtered
   * by type and sender patterns and by the session user's access to each message type. A null or
   * empty type or sender becomes %.
   */
  @Override
  public Document incomingGetMessages(String functionalArea, String messageType, String sender)
    throws MessageException, EJBException
  {
    log.info("The incomingGetMessages method was called.");

    Document incomingDoc = null;
    Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    if ((sender ==  null) || ("".equals(sender))) {
      sender =  "%";
    }
    if ((messageType ==  null) || ("".equals(messageType))) {
      messageType =  "%";
    }

    // The four placeholders are the type pattern, the sender pattern, the system reference and the
    // user id for hasDirectObjectAccess. SENDER LIKE ? has no IS NULL branch, so rows with a null
    // sender are not listed even with %.
    String SQL_INCOMING_MESSAGES =  "select MESSAGE_ID, RECEIVED_DATE,MSG_TYPE,SUBJECT, SENDER,RECIPIENT,VALID_FROM,VALID_TO, REVISION,ACKNOWLEDGED, LOADED_DATE, EXTERNAL_REF from mhm_msg where MSG_TYPE LIKE ? AND SENDER LIKE ? AND STATUS='ACCEPTED' AND DIRECTION='I' and EC_SYSTEM_REF = ?" + "AND ECDP_OBJECTS_PARTITION.hasDirectObjectAccess(?,ecdp_objects.GetObjIDFromCode('MESSAGE_DEFINITION',MSG_TYPE),'MESSAGE_DEFINITION') = 'Y'";
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();
      stmt = con.prepareStatement(SQL_INCOMING_MESSAGES);

      stmt.setString(1, messageType);
      stmt.setString(2, sender);
      stmt.setString(3, ecSystemRef);
      stmt.setString(4, String.valueOf(ECSessionContext.getUserId()));

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + SQL_INCOMING_MESSAGES);
      }
      rs = stmt.executeQuery();

      ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
      if (log.isDebugEnabled()) {
        log.debug("Converted resultset to XML:" + conv);
      }
      conv.setResultSet(rs, "MESSAGE_IN");
      conv.addPrimaryKey("MESSAGE_ID");

      log.debug("Starting to add my own attribute: ");
      incomingDoc = conv.toXML(1);
    }
    catch (SQLException|NamingException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(con, stmt, rs);
    }

    return incomingDoc;
  }

  /**
   * Marks an inbound message of this system as acknowledged and stamps LOADED_DATE with the
   * database time, leaving its status as it is. An acknowledged row is what the manual part of
   * getIncomingMessages, and the non-zero-revision case of its semiautomatic part, require. An
   * unknown id updates no rows and raises nothing.
   */
  @Override
  public void incomingAcceptMessage(String messageId)
    throws MessageException, EJBException
  {
    log.info("Accepting the message: " + messageId);

    Connection con = null;
    PreparedStatement st = null;
    String sql =  "update MHM_MSG set acknowledged = 'Y', loaded_date = (select sysdate from dual) where message_id = ? AND DIRECTION = 'I' and EC_SYSTEM_REF = ?";
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();
      st = con.prepareStatement(sql);
      st.setString(1, messageId);
      st.setString(2, ecSystemRef);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }

      st.executeUpdate();
    }
    catch (SQLException|NamingException e) {
      log.error("Message broker unable to accept message: " + messageId + " - " + e.getMessage());

      throw new MessageException("Message broker unable to accept message: " + messageId + " - " + e.getMessage());
    }
    finally
    {
      ConnectionFactory.cleanUp(con, st, null);
    }
  }

  /**
   * Sets an inbound message of this system to NOTLOADED. That takes it out of getIncomingMessages
   * and incomingGetMessages and into alertsGetMessages, and journalIssueAcknowledged can later
   * turn it into ACKNOWLEDGEDNOTLOADED. An unknown id updates no rows and raises nothing.
   */
  @Override
  public void incomingRejectMessage(String messageId)
    throws MessageException, EJBException
  {
    log.info("Rejecting the message: " + messageId);

    Connection con = null;
    PreparedStatement st = null;
    String sql =  "update mhm_msg set status = 'NOTLOADED' where message_id = ? AND DIRECTION = 'I' and EC_SYSTEM_REF = ?";
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();
      st = con.prepareStatement(sql);
      st.setString(1, messageId);
      st.setString(2, ecSystemRef);

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }

      st.executeUpdate();
    } catch (SQLException|NamingException e) {
      log.error("Message broker unable to reject message: " + messageId + " - " + e.getMessage());

      throw new MessageException("Message broker unable to reject message: " + messageId + " - " + e.getMessage());
    }
    finally
    {
      ConnectionFactory.cleanUp(con, st, null);
    }
  }

  /**
   * Reports, for each transport, the status of its most recently received message as a
   * COMMUNICATION_STATUS document. A first query finds each transport's latest received date. A
   * second query, built with one OR clause per transport, fetches the rows at those dates, and
   * each row becomes one object element in text that is then parsed.
   */
  @Override
  public Document communicationGetStatus()
    throws MessageException
  {
    log.info("The communicationGetStatus method was called.");

    Connection con = null;
    PreparedStatement st = null;
    ResultSet rs = null;
    String sql =  "select transport, max(received_date) as max_date from mhm_msg group by transport";

    StringBuilder secondSql = new StringBuilder();
    secondSql.append("select distinct transport, received_date, status from mhm_msg ");

    StringBuilder result = new StringBuilder();
    try {
      con = ConnectionFactory.getMessageBrokerConnection();
      st = con.prepareStatement(sql);
      rs = st.executeQuery();

      List<String> params = new LinkedList();
      // The first row opens the WHERE clause and later rows add OR clauses, so two transports give
      // two clauses with four parameters. With no rows at all, the second query has no WHERE and
      // returns every distinct transport, date and status.
      if (rs.next()) {
        secondSql.append("where (transport = ? and received_date = to_date(?, 'YYYY-MM-DD HH24:MI:SS'))");


        params.add(rs.getString("TRANSPORT"));
        // The date text is cut to its first 19 characters, which must match the YYYY-MM-DD
        // HH24:MI:SS mask of to_date.
        params.add(rs.getString("max_date").substring(0, 19));
      }
      while (rs.next()) {
        secondSql.append(" or (transport = ? and received_date = to_date(?,'YYYY-MM-DD HH24:MI:SS'))");



        params.add(rs.getString("TRANSPORT"));
        params.add(rs.getString("max_date").substring(0, 19));
      }
      // The first connection is closed and a new one is taken for the second query. The variables
      // are nulled so that the finally block handles only the second set.
      ConnectionFactory.cleanUp(con, st, rs);
      con = null;
      st = null;
      rs = null;
      log.debug("secondsql: " + secondSql);
      con = ConnectionFactory.getMessageBrokerConnection();
      st = con.prepareStatement(secondSql.toString());
      int counter = 1;
      for (String param : params) {
        st.setString(counter++, param);
      }
      rs = st.executeQuery();

      result.append("<?xml version='1.0' encoding='UTF-8'?><data><class name='COMMUNICATION_STATUS'>        <property  name='NAME'  datatype='STRING' />        <property  name='LAST_RECEIVED'  datatype='DATE' />        <property  name='COMM_STATUS'  datatype='STRING' /></class>");




      while (rs.next()) {
        // DISTINCT works on transport, date and status together, so rows that share a transport
        // and time but differ in status produce one object each.
        String receivedDate = DateHelper.toIsoDate(rs.getDate("RECEIVED_DATE"));
        result.append("<object name='COMMUNICATION_STATUS' status='unchanged'>");
        result.append("        <id></id>");
        result.append("        <property name='NAME' status='unchanged' datavalue='")
          .append(rs.getString("TRANSPORT"))
          .append("'  />");

        result.append("        <property name='LAST_RECEIVED' status='unchanged' datavalue='")
          .append(receivedDate)
          .append("'  />");

        result.append("        <property name='COMM_STATUS' status='unchanged' datavalue='")
          .append(rs.getString("status"))
          .append("'  />");

        result.append("</object>");
      }

      result.append("</data>");
      log.debug(" result: " + result);
    } catch (SQLException|NamingException e) {
      log.error("Got an exception: " + e.getMessage());
    } finally {
      ConnectionFactory.cleanUp(con, st, rs);
    }
    try {
      // The built text is parsed into a dom4j Document, and a parse failure becomes
      // MessageException.
      return DocumentHelper.parseText(result.toString());
    } catch (DocumentException e) {
      log.error("Could not create XML: " + e.getMessage(), e);
      throw new MessageException("Could not create XML: " + e.getMessage(), e);
    }
  }

  /**
   * Delegates to the no-argument version, so the result does not depend on the dates, sender or
   * recipient passed in.
   */
  @Override
  public Document alertsGetMessages(String fromDate, String toDate, String sender, String recipient)
    throws MessageException, EJBException
  {
    return alertsGetMessages();
  }

  /**
   * Lists this system's messages in PENDING, NOTLOADED or ERROR status that the session user may
   * access, as a MESSAGE_ALERTS document ordered by status, then received date. The left join adds
   * the delivery method as TRANSPORT, so a message with several methods appears once per method,
   * and one with none appears once with a null TRANSPORT.
   */
  @Override
  public Document alertsGetMessages()
    throws MessageException, EJBException
  {
    log.info("The alertsGetMessages method was called.");

    String sql = new StringBuilder().append("select z.RECEIVED_DATE, z.MESSAGE_ID, z.VALID_FROM, z.VALID_TO, z.SENDER,RECIPIENT, z.MSG_TYPE, z.REVISION, z.DIRECTION, z.DERIVED_FROM, z.STATUS, z.SUBJECT, d.METHOD AS TRANSPORT ").append("from mhm_msg z ").append("left join mhm_msg_dm d on d.message_id = z.message_id ").append("where status in ('PENDING', 'NOTLOADED', 'ERROR') and EC_SYSTEM_REF = ? ").append("AND ECDP_OBJECTS_PARTITION.hasDirectObjectAccess(?,ecdp_objects.GetObjIDFromCode('MESSAGE_DEFINITION',MSG_TYPE),'MESSAGE_DEFINITION') = 'Y'").append(" order by STATUS, RECEIVED_DATE").toString();



    Document alertDoc = null; Connection con = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    try
    {
      con = ConnectionFactory.getMessageBrokerConnection();
      stmt = con.prepareStatement(sql);

      int param = 1;
      // Binds two values: the system reference, then the session user id as text for
      // hasDirectObjectAccess.
      stmt.setString(param++, ecSystemRef);
      stmt.setString(param++, String.valueOf(ECSessionContext.getUserId()));

      if (log.isDebugEnabled()) {
        log.debug("Statement prepared for execution: " + sql);
      }
      rs = stmt.executeQuery();

      ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
      if (log.isDebugEnabled()) {
        log.debug("Converted resultset to XML:" + conv);
      }
      conv.setResultSet(rs, "MESSAGE_ALERTS");
      conv.addPrimaryKey("MESSAGE_ID");

      log.debug("Starting to add my own attribute: ");
      alertDoc = conv.toXML(1);
    }
    catch (SQLException|NamingException e)
    {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    } finally {
      ConnectionFactory.cleanUp(con, stmt, rs);
    }

    return alertDoc;
  }

  /**
   * A fresh ValueMapping is created for each call, and the category is passed straight to it.
   */
  @Override
  public Document mappingGetValues(String category)
    throws MessageException, EJBException
  {
    log.info("The mappingGetValues method was called.");
    return new ValueMapping().getData(category);
  }

  /**
   * Delegates to a fresh ValueMapping, which builds the empty record for the category.
   */
  @Override
  public Document mappingGetNewValueRecord(String category)
    throws MessageException, EJBException
  {
    log.info("The mappingGetNewValueRecord method was called.");
    return new ValueMapping().getNewValueRecord(category);
  }

  /**
   * Delegates saving of the whole document to a fresh ValueMapping.
   */
  @Override
  public void mappingSaveValues(Document data)
    throws MessageException, EJBException
  {
    log.info("The mappingSaveValues method was called.");
    new ValueMapping().mappingSaveValues(data);
  }

  /**
   * Returns the union tail that journalGetMessages appends when derived rows are requested. It
   * starts with its own WHERE, which filters the base select it follows.
   */
  public String getDerivedOnlyQuery()
  {
    return DERIVED_ONLY_QUERY;
  }

  /**
   * Binds eleven values starting at position param: status, the first letter of direction, sender,
   * recipient and subject with empty turned into %, type, two date pairs and the system reference.
   * Both pairs use datumFrom and datumTo plus one day, so datumTo at midnight of day D binds as
   * midnight of day D+1. param is a local copy, so the caller's counter does not advance.
   */
  public void setDerivedQueryParameters(PreparedStatement stmt, String status, String direction, String sender, String recipient, String subject, String type, Date datumFrom, Date datumTo, String ecSystemRef, int param)
    throws MessageException
  {
    try
    {
      stmt.setString(param++, status);
      stmt.setString(param++, direction.substring(0, 1));
      stmt.setString(param++,  "".equals(sender) ?  "%" : sender);
      stmt.setString(param++,  "".equals(recipient) ?  "%" : recipient);
      stmt.setString(param++,  "".equals(subject) ?  "%" : subject);
      stmt.setString(param++, type);
      stmt.setDate(param++, new java.sql.Date(datumFrom.getTime()));
      stmt.setDate(param++, new java.sql.Date(datumTo.getTime() + DatabaseHelper.MILLISECONDS_PER_DAY));
      stmt.setDate(param++, new java.sql.Date(datumFrom.getTime()));
      stmt.setDate(param++, new java.sql.Date(datumTo.getTime() + DatabaseHelper.MILLISECONDS_PER_DAY));
      stmt.setString(param++, ecSystemRef);
    } catch (SQLException e) {
      log.error("Got an exception: " + e.getMessage(), e);
      throw new MessageException(e.getMessage(), e);
    }
  }
}
