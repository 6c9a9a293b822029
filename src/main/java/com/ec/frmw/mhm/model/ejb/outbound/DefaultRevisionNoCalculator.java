package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Revision algorithm that checks if there are previous messages and increments
 * them by one.
 *
 */
public class DefaultRevisionNoCalculator implements IRevisionNoRule {

    private Logger log = Logger.getLogger(DefaultRevisionNoCalculator.class
	    .getName());

    /**
     * Implementation of the default revisionnumber calculator. The revision
     * number is calculated by retrieving the maximum revision number for one
     * Sender, the Subject, the Message type, FromDate, ToDate and the "TO"
     * Recipient. If no previous messages are found the default revision is 0.
     * If found the revision is incremented by one.
     *
     * @throws RevisionNoException
     */
    public int getRevisionNumber(Message msg) throws RevisionNoException {
	// Uses its own connection from ConnectionFactory rather than a caller's, so it does not see
	// that caller's uncommitted rows.
	Connection con = null;
	PreparedStatement pstm = null;
	ResultSet rs = null;
	int revNo = 0;

	// Sending System
	String sender = msg.getHeader().getRecipientList().getSender()
		.getContactID();
	// Subject
	String subjectDraft = msg.getHeader().getSubject();
	// Message type
	String messageType = msg.getTypeId();
	String fromDate = msg.getHeader().getPeriodFromDate();
	String toDate = msg.getHeader().getPeriodToDate();

	// At least one TO receiver is required, but only the first one takes part in the match.
	if (msg.getHeader().getRecipientList().getToReceivers().size() == 0) {
	    throw new RevisionNoException(
		    "No 'TO' receivers exists for this message");
	}
	// Recipient
	String toRecipient = msg.getHeader().getRecipientList()
		.getToReceivers().get(0).getContactID();

	// Period dates must be strings shaped like YYYY-MM-DDTHH24:MI:SS and must equal the stored
	// values exactly. Rows come highest revision first.
	String revSql = "SELECT * FROM MESSAGE_OUT m " +
			"WHERE m.COMPANY_CONTACT_ID = ? " +
			"AND m.OBJECT_ID = ? " +
			"AND m.SUBJECT = ? " +
			"AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') = m.VALID_FROM_DATE " +
			"AND to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') = m.VALID_TO_DATE " +
			"AND exists (" +
			"select 1 from recipient r " +
			"where r.message_no = m.message_no " +
			"AND r.recipient_type = 'TO' " +
			"AND r.object_id in (?)) " +
			"order by m.revision desc";

	// Log query
	if (log.isDebugEnabled()) {
	    log.debug("Preparing query: " + revSql);
	}

	try {
	    con = ConnectionFactory.getConnection();
	    pstm = con.prepareStatement(revSql);
	    pstm.setString(1, sender);
	    pstm.setString(2, messageType);
	    pstm.setString(3, subjectDraft);
	    pstm.setString(4, fromDate);
	    pstm.setString(5, toDate);
	    // "in (?)" with one bind acts as equality on the single first TO recipient.
	    pstm.setString(6, toRecipient);

	    rs = pstm.executeQuery();

	    // If there are messages in the DB take the revisionnumber from
	    // the last message.
	    if (rs.next()) {
		// The highest stored revision plus one: 3 gives 4, and a NULL revision reads as 0 and
		// gives 1. No match gives 0.
		revNo = rs.getInt("REVISION");
		if (log.isDebugEnabled()) {
		    log.debug("Found and old revision");
		}
		revNo++;
	    } else {
		// If not use the default revision number
		if (log.isDebugEnabled()) {
		    log.debug("No old revisions found");
		}
		revNo = 0;
	    }

	} catch (SQLException e) {
	    log.error("Got an exception: " + e.getMessage(), e);
	    throw new RevisionNoException(e);
	} catch (NamingException e) {
	    log.error("Got an exception: " + e.getMessage(), e);
	    throw new RevisionNoException(e);
	} finally {
	    // Close DB connections
	    ConnectionFactory.cleanUp(con, pstm, rs);
	}

	return revNo;
    }

}
