/*
 * Converts between Message objects and an XML message-list document, in both directions, resolving
 * codes and ids through SQL lookups. parseMessageObject fills a fresh parse of DOC_TEMPLATE from
 * one Message, querying the database for the message code, system and sender contact details, and
 * throws MessageException when required data is missing. getMessage goes the other way: it wraps a
 * document in an instance whose XPath getters read the nth Msg element, then maps each message
 * code and contact code back to object ids. Each static lookup opens its own connection and
 * releases it in a finally block; the subject helpers substitute placeholders in a message header.
 */
package com.ec.frmw.mhm.model.ejb;

import com.ec.eccommon.dao.model.ejb.DAOHelper;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.MessageHeader;
import com.ec.frmw.mhm.model.ejb.outbound.Recipient;
import com.ec.frmw.mhm.model.ejb.outbound.RecipientList;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MessageDocumentHelper {

    /**
     * Skeleton with exactly one Msg whose attributes start empty; dom4j addAttribute replaces an
     * existing attribute's value, so filling it in needs no removal first. The tab characters
     * become whitespace text nodes when parsed. Receiver and the RecipientList attributes are left
     * empty by parseMessageObject.
     */
    private static final String DOC_TEMPLATE = "<?xml version='1.0' encoding='UTF-8'?>"
            + "<MsgList>"
            + "\t<Msg Type='' System='' Revision='' Priority='' TestFlag=''>"
            + "\t\t<Header>"
            + "\t\t\t<RecipientList TO='' CC=''/>"
            + "\t\t\t<Sender CompanyNumber='' CompanyName='' ContactCode='' ContactName='' Ident=''/>"
            + "\t\t\t<Receiver CompanyNumber='' CompanyName='' ContactCode='' ContactName='' Ident='' SubIdent=''/>"
            + "\t\t\t<Generated Date='' GeneratedBy=''/>"
            + "\t\t\t<Subject/>"
            + "\t\t\t<Period FromDate='' ToDate=''/>"
            + "\t\t</Header>"
            + "\t</Msg>"
            + "</MsgList>";

    /**
     * Returns the format code for a message definition: the one flagged as default, or, when the
     * definition has exactly one format, that format even without the flag. With two formats and
     * none flagged, no row comes back.
     */
    private static final String SQL_FORMAT_CODE = "select m.object_id, mf.format_code from message_definition m, message_format mf where mf.object_id = m.object_id AND m.object_id = ? AND (mf.default_ext_format_ind = 'Y' OR  (1 = (select count(*) from message_format mft where mft.object_id = m.object_id)))";
    /**
     * Document read by the instance getters; only size() handles it being null.
     */
    private Document doc;

    /**
     * Mutates its argument: when msg has no system, the looked-up system is stored back into msg
     * before being written to the document.
     */
    public static Document parseMessageObject(Message msg) throws DocumentException, MessageException {
        Logger log = Logger.getLogger(MessageDocumentHelper.class.getName());
        // A new parse per call, so each built document gets its own template tree.
        Document template = DocumentHelper.parseText(DOC_TEMPLATE);
        Element msgElement = (Element) template.selectSingleNode("MsgList/Msg");
        // Turns the message type object id into its code; a null means no definition row matched.
        String messageType = getMessageCode(msg.getTypeId());
        if (messageType == null) {
            throw new MessageException("ObjectId for message not defined i object");
        } else {
            msgElement.addAttribute("Type", messageType);
        }

        if (msg.getSubType() != null) {
            msgElement.addAttribute("SubType", msg.getSubType());
        }

        // The system lookup binds the period-from date, so that date must already be in the
        // 'YYYY-MM-DD"T"HH24:MI:SS' form the SQL expects.
        if (msg.getSystem() == null) {
            String sys = getSystem(msg);
            if (sys == null) {
                throw new MessageException("Unable to get system from msg");
            } else {
                msg.setSystem(sys);
            }
        }
        msgElement.addAttribute("System", msg.getSystem());
        msgElement.addAttribute("Revision", Integer.toString(msg.getRevision()));
        msgElement.addAttribute("Priority", Integer.toString(msg.getPriority()));
        msgElement.addAttribute("TestFlag", msg.getTestFlag() ? "Y" : "N");
        if (msg.getReplyOnReference() != null) {
            msgElement.addAttribute("ReplyOnReference", msg.getReplyOnReference());
        }
        // A header without a sender recipient reaches the "No sender data" exception below,
        // because senderAddress is then null.
        Recipient recipient = msg.getHeader().getRecipientList().getSender();
        // Sender details are resolved as of the period-from date, which is used here before the
        // null check on the period dates further down.
        MessageEnvelopeAddress senderAddress = recipient == null ? null : getMessageContact(recipient.getContactID(), msg.getHeader().getPeriodFromDate(), recipient.getEdiAddressCode());
        if (senderAddress == null) {
            throw new MessageException("No sender data available");
        }
        Element sender = (Element) template.selectSingleNode("MsgList/Msg/Header/Sender");
        // Each of the four looked-up sender fields is mandatory; the first null one aborts with
        // its own message, and the template is discarded.
        if (senderAddress.getContactCode() != null) {
            sender.addAttribute("ContactCode", senderAddress.getContactCode());
        } else {
            throw new MessageException("No message contact found for this message");
        }
        if (senderAddress.getContactName() != null)
        {
            sender.addAttribute("ContactName", senderAddress.getContactName());
        } else {
            throw new MessageException("No message contact name found for this message");
        }
        if (senderAddress.getCompanyNumber() != null) {
            sender.addAttribute("CompanyNumber", senderAddress.getCompanyNumber());
        } else {
            throw new MessageException("No company code found for sender");
        }
        if (senderAddress.getCompanyName() != null) {
            sender.addAttribute("CompanyName", senderAddress.getCompanyName());
        } else {
            throw new MessageException("No company name found for sender");
        }
        // Ident comes from the recipient's own EDI address rather than the lookup, and is left
        // empty when that address is null.
        if (recipient.getEdiAddressCode() != null) {
            sender.addAttribute("Ident", recipient.getEdiAddressCode());
        }
        // SubIdent is not in the template's Sender element, so it is only present when the lookup
        // found a sub-address.
        if (senderAddress.getSubIdent() != null) {
            sender.addAttribute("SubIdent", senderAddress.getSubIdent());
        }



        Element generated = (Element) template.selectSingleNode("MsgList/Msg/Header/Generated");
        if (msg.getHeader().getPeriodFromDate() == null || msg.getHeader().getPeriodToDate() == null)
        {
            throw new MessageException("Message header doesnt contain periodFrom/Todate");
        }
        // A null from the date conversion is treated as a missing or invalid generated date.
        String generatedDate = DateHelper.toIsoDate(msg.getHeader().getGeneratedDate());
        if (generatedDate == null) {
            throw new MessageException("Missing valid generatedDate in header");
        }

        generated.addAttribute("Date", generatedDate);
        if (msg.getHeader().getGeneratedBy() != null) {
            generated.addAttribute("GeneratedBy", msg.getHeader().getGeneratedBy());
        } else {
            // Without an explicit author, the current session user is written as GeneratedBy.
            generated.addAttribute("GeneratedBy", ECSessionContext.getUserId());
        }


        Element subject = (Element) template.selectSingleNode("MsgList/Msg/Header/Subject");
        subject.addText(msg.getHeader().getSubject());

        Element period = (Element) template.selectSingleNode("MsgList/Msg/Header/Period");
        period.addAttribute("FromDate", msg.getHeader().getPeriodFromDate());
        period.addAttribute("ToDate", msg.getHeader().getPeriodToDate());

        // detach() removes the body from whatever document it came from; dom4j refuses to add a
        // node that still has a parent. After this call the Message's body no longer belongs to
        // its earlier tree.
        if (msg.getBody() != null) {

            if (log.isDebugEnabled()) {
                log.debug("Adding body: " + msg.getBody().asXML());
            }
            ((Element) template.selectSingleNode("MsgList/Msg")).add(msg.getBody().detach());

        }
        // An empty remark is treated like a missing one, so no empty Remarks element is written.
        if ((msg.getRemark() != null) && (!msg.getRemark().equals(""))) {
            Element remark = DocumentFactory.getInstance().createElement("Remarks");
            remark.addText(msg.getRemark());
            ((Element) template.selectSingleNode("MsgList/Msg")).add(remark);


        }
        return template;
    }

    /**
     * Returns the code of the functional area of the message definition valid at the period-from
     * date, or null when the query gives no row. A SQL or naming failure is wrapped in
     * MessageException.
     */
    private static String getSystem(Message msg) throws MessageException {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        String retval = null;
        String sql = "SELECT ecdp_objects.GetObjCode(ec_message_def_version.functional_area_id(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'),'=<')) AS SYSTEM from dual";
        try {
            con = ConnectionFactory.getConnection();
            pst = con.prepareStatement(sql);
            pst.setString(1, msg.getTypeId());
            pst.setString(2, msg.getHeader().getPeriodFromDate());
            rs = pst.executeQuery();
            if (rs.next()) {
                retval = rs.getString("SYSTEM");
            }
        } catch (SQLException | NamingException e) {
            throw new MessageException(e);
        } finally {
            ConnectionFactory.cleanUp(con, pst, rs);
        }
        return retval;
    }

    /**
     * Maps a message definition object id to its code, taking the first row when several distinct
     * codes exist; null when none match.
     */
    private static String getMessageCode(String objectId) throws MessageException {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        String retval = null;
        String sql = "SELECT DISTINCT code from OV_MESSAGE_DEFINITION where object_id = ?";
        try {
            con = ConnectionFactory.getConnection();
            pst = con.prepareStatement(sql);
            pst.setString(1, objectId);
            rs = pst.executeQuery();
            if (rs.next()) {
                retval = rs.getString("CODE");
            }
        } catch (SQLException | NamingException e) {
            throw new MessageException(e);
        } finally {
            ConnectionFactory.cleanUp(con, pst, rs);
        }
        return retval;
    }

    /**
     * Reverse of getMessageCode: maps a message code to its definition object id, first row only,
     * null when absent.
     */
    private static String getMessageId(String objectCode) throws MessageException {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        String retval = null;
        String sql = "SELECT DISTINCT object_id from OV_MESSAGE_DEFINITION where code = ?";
        try {
            con = ConnectionFactory.getConnection();
            pst = con.prepareStatement(sql);
            pst.setString(1, objectCode);
            rs = pst.executeQuery();
            if (rs.next()) {
                retval = rs.getString("OBJECT_ID");
            }
        } catch (SQLException | NamingException e) {
            throw new MessageException(e);
        } finally {
            ConnectionFactory.cleanUp(con, pst, rs);
        }
        return retval;
    }

    /**
     * Resolves a company contact into envelope data as of fromdate, which must match the
     * 'YYYY-MM-DD"T"HH24:MI:SS' mask. The contact id fills placeholders 1, 2, 4, 5 and 7, the date
     * 3 and 6, and the EDI address 8, so reordering the select list means renumbering these
     * bindings.
     */
    private static MessageEnvelopeAddress getMessageContact(String objectId, String fromdate, String ediAddress) throws MessageException {
        Connection con = null;
        ResultSet rs = null;
        PreparedStatement pst = null;
        MessageEnvelopeAddress address = null;
        String sql = "SELECT "
                + "ecdp_objects.GetObjCode(?) AS COMPANY_CONTACT_CODE, "
                + "ecdp_objects.GetObjName(?,to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) AS COMPANY_CONTACT_NAME, "
                + "ecdp_objects.GetObjCode(ec_company_contact.company_id(?)) AS COMPANY_CODE, "
                + "ecdp_objects.GetObjName(ec_company_contact.company_id(?), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') ) AS COMPANY_NAME, "
                + "ec_company_contact_edi.edi_sub_address(?,?) AS EDI_SUB_ADDRESS "
                + "FROM dual";
        try {
            con = ConnectionFactory.getConnection();
            pst = con.prepareStatement(sql);
            pst.setString(1, objectId);
            pst.setString(2, objectId);
            pst.setString(3, fromdate);
            pst.setString(4, objectId);
            pst.setString(5, objectId);
            pst.setString(6, fromdate);
            pst.setString(7, objectId);
            pst.setString(8, ediAddress);
            rs = pst.executeQuery();
            // Selecting from dual yields one row, so unknown contacts show up as null columns
            // passed into the address, which parseMessageObject then rejects field by field.
            if (rs.next()) {
                String contactCode = rs.getString("COMPANY_CONTACT_CODE");
                String contactName = rs.getString("COMPANY_CONTACT_NAME");
                String companyCode = rs.getString("COMPANY_CODE");
                String companyName = rs.getString("COMPANY_NAME");
                String subAddress = rs.getString("EDI_SUB_ADDRESS");
                address = new MessageEnvelopeAddress("TO", companyCode, companyName, contactCode, contactName, ediAddress, subAddress);
            } else {
                return null;
            }
        } catch (SQLException | NamingException e) {
            throw new MessageException(e);
        } finally {
            ConnectionFactory.cleanUp(con, pst, rs);
        }
        return address;
    }

    /**
     * msgNo is a 1-based XPath position. valueOf returns an empty string, not null, when the
     * attribute or Msg is absent; the other string getters behave the same.
     */
    public String getMessageType(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/@Type");
    }

    public String getSystem(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/@System");
    }

    public String getRevision(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/@Revision");
    }

    public String getPriority(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/@Priority");
    }

    public String getTestFlag(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/@TestFlag");
    }

    public String getReplyOnReference(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/@ReplyOnReference");
    }

    /**
     * Element getters return null when the node is missing; only the first matching element under
     * that Msg is returned.
     */
    public Element getRecipientList(int msgNo) {
        return (Element) doc.selectSingleNode("/MsgList/Msg[" + msgNo + "]/Header/RecipientList");
    }

    public Element getSender(int msgNo) {
        return (Element) doc.selectSingleNode("/MsgList/Msg[" + msgNo + "]/Header/Sender");
    }

    public Element getReceiver(int msgNo) {
        return (Element) doc.selectSingleNode("/MsgList/Msg[" + msgNo + "]/Header/Receiver");
    }

    public String getGeneratedDate(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/Header/Generated/@Date");
    }

    public String getGeneratedBy(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/Header/Generated/@GeneratedBy");
    }

    public String getSubject(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/Header/Subject");
    }

    public String getPeriodFrom(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/Header/Period/@FromDate");
    }

    public String getPeriodTo(int msgNo) {
        return doc.valueOf("/MsgList/Msg[" + msgNo + "]/Header/Period/@ToDate");
    }

    public Element getBody(int msgNo) {
        return (Element) doc.selectSingleNode("/MsgList/Msg[" + msgNo + "]/Body");
    }

    public Element getRemarks(int msgNo) {
        return (Element) doc.selectSingleNode("/MsgList/Msg[" + msgNo + "]/Remarks");
    }

    public MessageDocumentHelper(Document doc) {
        this.doc = doc;
    }

    /**
     * Returns a freshly parsed, unfilled template each call, so callers may modify it.
     */
    public static Document getTemplate() throws DocumentException {
        return DocumentHelper.parseText(DOC_TEMPLATE);
    }

    /**
     * Counts Msg elements, giving the upper bound for the 1-based indexes used by the getters.
     */
    public int size() {
        if (doc == null) {
            return 0;
        }
        return doc.selectNodes("/MsgList/Msg").size();
    }

    public Document getDoc() {
        return doc;
    }

    public static String getDOC_TEMPLATE() {
        return DOC_TEMPLATE;
    }

    /**
     * Builds a Message object for each Msg element in the given document.
     */
    public static Collection<Message> getMessage(Document doc) throws MessageException {
        // One connection serves the format-code query for every message; getMessageId and
        // getMessageContact each open and close their own.
        MessageDocumentHelper mdoc = new MessageDocumentHelper(doc);
        List<Message> list = new LinkedList<Message>();
        int msize = mdoc.size();
        PreparedStatement pst = null;
        ResultSet rs = null;
        Connection con = null;
        Logger log = Logger.getLogger(MessageDocumentHelper.class.getName());
        try {
            con = ConnectionFactory.getConnection();
            // Runs from 1 to msize inclusive because XPath positions start at 1; a document with
            // no Msg gives an empty list.
            for (int x = 1; x <= msize; x++) {
                String messageCode = mdoc.getMessageType(x);
                String system = mdoc.getSystem(x);
                String revision = mdoc.getRevision(x);
                String priority = mdoc.getPriority(x);
                String testFlag = mdoc.getTestFlag(x);
                String replyOnReference = mdoc.getReplyOnReference(x);
                Element sender = mdoc.getSender(x);
                Element receiver = mdoc.getReceiver(x);
                String subject = mdoc.getSubject(x);
                String periodFrom = mdoc.getPeriodFrom(x);
                String periodTo = mdoc.getPeriodTo(x);
                Element body = mdoc.getBody(x);
                Element remark = mdoc.getRemarks(x);

                Message msg = new Message();
                MessageHeader mhead = new MessageHeader();
                RecipientList rlist = new RecipientList();



                // An absent Type attribute reads as an empty string, hence the length check as
                // well as the null check.
                if (messageCode == null || messageCode.length() == 0) {
                    throw new MessageException("Missing valid messageCode in msg");
                } else {
                    // An unknown code gives a null type id, which is still bound into the format
                    // query; with no row the format code stays unset.
                    String msgTypeId = getMessageId(messageCode);
                    msg.setTypeId(msgTypeId);
                    pst = con.prepareStatement(SQL_FORMAT_CODE);
                    pst.setString(1, msg.getTypeId());
                    rs = pst.executeQuery();
                    if (rs.next()) {
                        String formatCode = rs.getString("FORMAT_CODE");
                        msg.setFormatCode(formatCode);
                    }
                    // Statement and result set are closed per message and nulled so the finally
                    // block does not close them a second time; the connection stays open for the
                    // next iteration.
                    ConnectionFactory.cleanUp(pst, rs);
                    pst = null;
                    rs = null;

                }

                if (system != null) {
                    msg.setSystem(system);
                }
                // Empty or missing revision and priority keep whatever defaults Message has; a
                // non-numeric value becomes a DocumentException, which the outer catch wraps in
                // MessageException.
                if ((revision != null) && (!revision.equals(""))) {
                    try {
                        msg.setRevision(Integer.parseInt(revision));
                    } catch (NumberFormatException e) {
                        throw new DocumentException("Revision number not an integer:" + revision);
                    }
                }
                if ((priority != null) && (!priority.equals(""))) {
                    try {
                        msg.setPriority(Integer.parseInt(priority));
                    } catch (NumberFormatException e) {
                        throw new DocumentException("Priority not an Integer:" + priority);
                    }
                }
                // Only "Y" in either case sets the flag; "N", empty or anything else gives false.
                msg.setTestFlag("Y".equalsIgnoreCase(testFlag));

                if ((replyOnReference != null) && (!replyOnReference.equals(""))) {
                    msg.setReplyOnReference(replyOnReference);
                }

                // The sender's ContactCode is mapped to a contact object id; an unknown code makes
                // getMessageContact throw, aborting the whole batch.
                if ((sender != null) && (sender.attributeValue("ContactCode") != null)) {
                    String objectId = getMessageContact(sender.attributeValue("ContactCode"));
                    rlist.addRecipient(new Recipient("FROM", objectId, sender.attributeValue("Ident")));
                }

                // Only the first Receiver of each Msg is read, so the list gets at most one TO
                // recipient, which also carries the DeliveryFormat attribute.
                if ((receiver != null) && (receiver.attributeValue("ContactCode") != null)) {
                    String objectId = getMessageContact(receiver.attributeValue("ContactCode"));
                    rlist.addRecipient(new Recipient("TO", objectId, receiver.attributeValue("Ident"), receiver.attributeValue("DeliveryFormat")));
                }

                if (subject != null) {
                    mhead.setSubject(subject);
                }
                if (periodFrom != null) {
                    mhead.setPeriodFromDate(periodFrom);
                }
                if (periodTo != null) {
                    mhead.setPeriodToDate(periodTo);
                }

                // The body element is stored still attached to the input document;
                // parseMessageObject detaches it when it is later written out.
                if (body != null) {
                    msg.setBody(body);
                }

                if (remark != null) {
                    // Stores the remark's text; parseMessageObject adds it as plain text inside a
                    // new Remarks element.
                    msg.setRemark(remark.getText());
                }

                // Header and recipient list are set on every message, which msgListToString relies
                // on when it dereferences them.
                mhead.setRecipientList(rlist);
                msg.setHeader(mhead);
                list.add(msg);
            }
        } catch (SQLException | DocumentException | NamingException e) {
            throw new MessageException(e);
        } finally {
            ConnectionFactory.cleanUp(con, pst, rs);
        }
        if (log.isDebugEnabled()) {
            log.debug(msgListToString(list));
        }

        return list;
    }

    /**
     * Builds a debug dump of the messages numbered from 1; a missing reply reference or remark
     * prints as <undefined>.
     */
    private static String msgListToString(List<Message> list) {
        StringBuilder sb = new StringBuilder();
        int i = 1;
        for (Message msg : list) {
            sb.append("**msgno:").append(i++).append("\n");
            sb.append("messageType: ").append(msg.getTypeId()).append("\n");
            sb.append("formatCode: ").append(msg.getFormatCode()).append("\n");
            sb.append("System: ").append(msg.getSystem()).append("\n");
            sb.append("Revision: ").append(msg.getRevision()).append("\n");
            sb.append("Priority: ").append(msg.getPriority()).append("\n");
            sb.append("ReplyOnReference: ").append( ( msg.getReplyOnReference()!=null ? msg.getReplyOnReference() : "<undefined>" ) ).append("\n");
            Recipient sender = msg.getHeader().getRecipientList().getSender();
            if (sender != null) {
                sb.append("Sender: ").append(sender.getContactID()).append(", ").append(sender.getEdiAddressCode()).append("\n");
            }
            // Lists the TO receivers only; for lists built by getMessage that is at most one.
            List<Recipient> receivers = msg.getHeader().getRecipientList().getToReceivers();
            if (receivers != null) {
                for (Recipient receiver : receivers) {
                    sb.append("Receiver: ").append(receiver.getContactID()).append(", ").append(receiver.getEdiAddressCode()).append("\n");
                }
            }
            sb.append("Subject: ").append(msg.getHeader().getSubject()).append("\n");
            sb.append("PeriodFrom: ").append(msg.getHeader().getPeriodFromDate()).append("\n");
            sb.append("PeriodTo: ").append(msg.getHeader().getPeriodToDate()).append("\n");
            sb.append("Remark: ").append( ( msg.getRemark()!=null ? msg.getRemark() : "<undefined>" ) ).append("\n");
        }
        return sb.toString();
    }

    /**
     * Unlike the private overload, this returns just the contact's object id and throws
     * MessageException instead of returning null when the code matches no row; with several rows
     * the first wins.
     */
    public static String getMessageContact(String contactCode) throws MessageException {
        String sqlMsgContact = "SELECT * from COMPANY_CONTACT where object_code = ?";
        ResultSet rs = null;
        PreparedStatement pst = null;
        String objectId = null;
        Connection con = null;
        try {
            con = ConnectionFactory.getConnection();
            pst = con.prepareStatement(sqlMsgContact);
            pst.setString(1, contactCode);
            rs = pst.executeQuery();
            if (rs.next()) {
                objectId = rs.getString("OBJECT_ID");
            } else {
                throw new MessageException("Unable to find object_id for Message Contact code: " + contactCode);
            }

        } catch (SQLException | NamingException e) {
            throw new MessageException(e);
        } finally {
            ConnectionFactory.cleanUp(con, pst, rs);
        }
        return objectId;


    }


    /**
     *
     * For each entry in the map, perform substitution in the given string.
     * The KEY is the String to look up, the VALUE is the replacement String.
     * Entries with a null VALUE are skipped.
     * ex. If %PERIOD_FROM% and %PERIOD_TO% are to be replaced by "20050113/0800" and "20150113/0915",
     * the map would contain 2 entries. In the first one the KEY would be %PERIOD_FROM% and the
     * VALUE would be 20050113/0800. In the second one the KEY would be %PERIOD_TO% and the VALUE 20150113/0915.
     */
    public static String replacePatterns(String s, Map<String, String> patterns) {
        // Replacements run one after another in the map's iteration order, each on the previous
        // result. Example: with entries A to "%B%" then %B% to "x", the text "A" becomes "%B%" and
        // then "x"; in the other order it ends as "%B%".
        String retval = s;
        for (Map.Entry<String, String> patternEntry : patterns.entrySet()) {
            String patternValue = patternEntry.getValue();
            if (patternValue != null) {
                retval = DAOHelper.replaceString(retval, patternEntry.getKey(), patternValue);
            }
        }
        return retval;
    }

    /**
     * Rewrites the header's subject in place; a message without a header is left unchanged and
     * only logged.
     */
    public static void subjectSubstitution(Message msg, Map<String, String> patterns) {
        Logger log = Logger.getLogger(MessageDocumentHelper.class.getName());
        MessageHeader h = msg.getHeader();
        if (h == null) {
            if (log.isDebugEnabled()) {
                log.debug("No subject defined. Skipping substitution");
            }
            return;
        }
        String newsubject = MessageDocumentHelper.replacePatterns(h.getSubject(), patterns);
        if (log.isDebugEnabled()) {
            log.debug("original subject: " + h.getSubject());
            log.debug("new subject: " + newsubject);
        }
        h.setSubject(newsubject);
    }
}
