/*
 * Imports XML message files from an inbox directory into the broker table mhm_msg as inbound
 * records. execute opens the broker connection, lists the .xml files, moves each one to the
 * processed directory, parses it and hands the document to insertMessage. insertMessage reads the
 * header fields, takes the next message id, inserts the row and then writes the document text into
 * its CLOB. The connection lives in a field so insertMessage can use it, and execute closes it in
 * its finally block. A scheduled run stops between files once its next fire time has come.
 */
package com.ec.frmw.mhm.model.ejb.oracle.fileexchange;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.outbound.MalformedMessageException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class InboundBusinessExchange extends AbstractBusinessExchangeAction {

	private Connection msgbrokerConn = getMsgbrokerConn();

	@Override
	public Object execute(@SuppressWarnings("unused") Connection conn) throws BusinessActionExecuteException {
		UserEventResponse userEventResponse = new UserEventResponse();
		userEventResponse.setStatusCode(0);

		String inBoxDir = userEvent.getParameter("inbox_dir");
		String processedDir = userEvent.getParameter("inbox_processed");

		try {
			// This must be set before insertMessage runs, because that method uses the field
			// rather than a parameter.
			msgbrokerConn = ConnectionFactory.getMessageBrokerConnection();

			File files[] = getFiles(inBoxDir, ".xml");

			// A null listing is reported as a configuration error with status 2 instead of an
			// exception.
			if (files == null) {
				userEventResponse.setText("'inbox_dir' not configured well: value '" + inBoxDir + "' is not a directory");
				userEventResponse.setStatusCode(2);
				return userEventResponse;
			}

			SAXReader reader = new SAXReader();
			// Do not resolve external entities in incoming files.
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (SAXException e) {
				// If the parser rejects a feature, only a warning is logged and parsing goes on
				// with that feature's default.
				log.warn("Unable to disable external entities: " + e.getMessage());
			}

			int i;
			for (i = 0; i < files.length; i++) {
				// A scheduled run whose next fire time has passed stops here, and the files not
				// yet reached stay in the inbox for a later run. A run without a job context or
				// without a next fire time handles every file.
				if (getJobExecutionContext() != null && getJobExecutionContext().getNextFireTime() != null && getJobExecutionContext().getNextFireTime().getTime() <= System.currentTimeMillis()) {
					break;
				}
				File file = new File(processedDir, files[i].getName());
				if (!files[i].renameTo(file)) {
					// If move failed we don't want to insert otherwise we can get the same message many, many times.
					throw new BusinessActionExecuteException("Unable to rename file :" + files[i].getAbsolutePath());
				}
				
				// The file is parsed from its processed location, so a file that fails to parse or
				// insert stays there and is not picked up again.
				Document doc = reader.read(file);

				insertMessage(doc, files[i].getName());

			}

			// i counts the files handled before the loop ended, including when it stopped on the
			// fire-time check.
			userEventResponse.setText(i + " files processed ");

		} catch (SQLException | MessageException | DocumentException | NamingException e) {
			e.printStackTrace();
			StackTraceElement[] elements = e.getStackTrace();
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < elements.length; j++) {
				sb.append(elements[j]);
				sb.append('\n');
			}

			log.error(sb.toString());
			throw new BusinessActionExecuteException("Trouble: ", e);
		} finally {
			ConnectionFactory.cleanUp(msgbrokerConn);
		}

		return userEventResponse;
	}

	/**
	 * Stores the message read from the given document and returns its new id.
	 */
	private String insertMessage(Document doc, String fileName) throws MessageException {
		PreparedStatement pstm = null;
		MessageRecord record = new MessageRecord();
		record.setExternalRef(fileName);

		// A missing header throws MessageException, which execute wraps in a
		// BusinessActionExecuteException.
		Node header = doc.selectSingleNode("/MsgList/Msg/Header");
		if (header == null) {
			throw new MessageException("invalid EC XML");
		}

		// ContactCode is preferred; ContactName is used only when the code attribute is absent.
		if (header.selectSingleNode("Sender/@ContactCode") != null) {
			record.setSender(header.selectSingleNode("Sender/@ContactCode").getText());
		} else {
			record.setSender(header.selectSingleNode("Sender/@ContactName").getText());
		}

		String messageType = doc.selectSingleNode("/MsgList/Msg/@Type").getText();

		String receivedDate = DateHelper.SystemNow();

		String validFrom = header.selectSingleNode("Period/@FromDate").getText();
		// A value containing 'Z' is cut to its first 19 characters, the length of
		// YYYY-MM-DDTHH:MM:SS, then parsed and converted with SystemDateFromApplicationDate. Any
		// other value goes to to_date unchanged and must already match its mask.
		if (validFrom.indexOf('Z') >= 0) {
			validFrom = validFrom.substring(0, 19);
			try {
				Date periodDate = DateHelper.toDate(validFrom);
				validFrom = DateHelper.SystemDateFromApplicationDate(periodDate);
			} catch (ParseException e) {
				throw new MessageException(e);
			}
		}

		String validTo = header.selectSingleNode("Period/@ToDate").getText();
		if (validTo.indexOf('Z') >= 0) {
			validTo = validTo.substring(0, 19);
			try {
				Date periodDate = DateHelper.toDate(validTo);
				validTo = DateHelper.SystemDateFromApplicationDate(periodDate);
			} catch (ParseException e) {
				throw new MessageException(e);
			}
		}

		String subject = header.selectSingleNode("Subject").getText();
		String message = fixDates(doc.asXML());

		String messageID = record.getMessageID();
		String priority = record.getPriority();
		String status = record.getStatus();
		String recipient = record.getRecipient();
		String revision = record.getRevision();
		String acknowledged = record.getAcknowledged();

		// The new id is one more than the largest MESSAGE_ID, or 1 when the table is empty; with a
		// highest id of 41, the row gets 42.
		try {

			// determine the next message id
			pstm = msgbrokerConn.prepareStatement("select CASE WHEN MAX(MESSAGE_ID) IS NULL THEN 1 ELSE MAX(MESSAGE_ID) + 1 END from mhm_msg");

			ResultSet rs = null;
			try {
				rs = pstm.executeQuery();
				// only one row possible
				rs.next();
				messageID = rs.getString(1);
			} finally {
				ConnectionFactory.cleanUp(pstm, rs);
			}

			// save message

			String insertMsgSQL = "" +
					"insert into mhm_msg  ( " +
					"DIRECTION, " +
					"MESSAGE_ID, " +
					"EXTERNAL_REF, " +
					"PRIORITY,  " +
					"STATUS, " +
					"RECEIVED_DATE, " +
					"MSG_TYPE, " +
					"SUBJECT,  " +
					"SENDER, " +
					"RECIPIENT, " +
					"VALID_FROM, " +
					"VALID_TO,  " +
					"REVISION, " +
					"ACKNOWLEDGED, " +
					"MESSAGE_ORIGINAL,  " +
					"MESSAGE_CONVERTED, " +
					"LOG, " +
					"EC_SYSTEM_REF " +
					") " +
					"VALUES (" +
					"'" + DatabaseHelper.DB_DIRECTION_INBOUND + "', ?, ?, ?, ?, to_date(?,'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?," +
					"?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?,?," +
					"empty_clob(),  empty_clob(),empty_clob(), ?)"
			;
			// DIRECTION is written as a literal and the three CLOB columns start as empty_clob(),
			// so the document text is written into MESSAGE_CONVERTED afterwards through a locked
			// select.
			pstm = msgbrokerConn.prepareStatement(insertMsgSQL);
			// idx is raised before each bind, giving positions 1 to 14 in placeholder order; a new
			// column needs its bind at the matching place.
			int idx = 0;
			idx++;
			pstm.setString(idx, messageID);
			idx++;
			pstm.setString(idx, record.getExternalRef());
			idx++;
			pstm.setString(idx, priority);
			idx++;
			pstm.setString(idx, status);
			idx++;
			pstm.setString(idx, receivedDate);
			idx++;
			pstm.setString(idx, messageType);
			idx++;
			pstm.setString(idx, subject);
			idx++;
			pstm.setString(idx, record.getSender());
			idx++;
			pstm.setString(idx, recipient);
			idx++;
			pstm.setString(idx, validFrom);
			idx++;
			pstm.setString(idx, validTo);
			idx++;
			// A null or non-numeric revision makes parseInt throw NumberFormatException.
			pstm.setInt(idx, Integer.parseInt(revision));
			idx++;
			pstm.setString(idx, acknowledged);

			idx++;
			pstm.setString(idx, CustomiseMgr.getCustomiseView().getProperty("/com/ec/frmw/mhm/EC_SYSTEM_REF").getValueString());

			pstm.executeUpdate();
			pstm.close();

			PreparedStatement messageStmt = null;
			ResultSet messageRs = null;

			try {
				// The for update clause locks the new row so that its CLOB can be written through
				// the locator.
				String sql = "select message_converted from mhm_msg where message_id = ? for update";
				messageStmt = msgbrokerConn.prepareStatement(sql);
				messageStmt.setString(1, messageID);

				messageRs = messageStmt.executeQuery();

				while (messageRs.next()) {
					Writer writer = null;
					try {
						Clob clob = messageRs.getClob(1);
						// Writing starts at position 1 of the empty CLOB, so the whole XML text is
						// stored.
						writer = clob.setCharacterStream(1);
						writer.write(message);
					} catch (IOException e) {
						log.error("Got an exception: " + e.getMessage(), e);
						throw new MalformedMessageException(e);
					} finally {
						if (writer != null) {
							writer.close();
						}
					}
				}
			} finally {
				ConnectionFactory.cleanUp(messageStmt, messageRs);

			}

		} catch (SQLException | NamingException | FinderException | IOException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MalformedMessageException(e);
		} finally {
			ConnectionFactory.cleanUp(pstm, null);
		}
		return messageID;
	}

	/**
	 * Finds each time of day written as T, then an hour starting 0 to 2, then minutes and seconds
	 * 00 to 59, and replaces every match with its captured group $1.
	 */
	private String fixDates(String xml) {
		Pattern pattern = Pattern.compile("(T[0-2][0-9]:[0-5][0-9]:[0-5][0-9])");
		Matcher matcher = pattern.matcher(xml);
		if (matcher.find()) {
			xml = matcher.replaceAll("$1");
		}
		return xml;
	}

}
