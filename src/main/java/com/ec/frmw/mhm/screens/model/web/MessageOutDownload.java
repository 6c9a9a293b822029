/*
 * Serves the draft text of one outgoing message for download, either as a byte stream or as a
 * character reader. Each read method runs the same query by message number and takes the
 * MESSAGE_DRAFT column of the first row. It keeps the connection, statement, result set and clob
 * in fields, which cleanup then frees and releases. The content is typed as XML with an empty
 * disposition.
 */
package com.ec.frmw.mhm.screens.model.web;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.download.ICharDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MessageOutDownload extends AbstractDownloadContent implements ICharDownloadContent {

	private static final Logger log = Logger.getLogger(MessageOutDownload.class);

	private static final String SQL = "select M.MESSAGE_DRAFT, M.MESSAGE from message_out m where MESSAGE_NO = ?";

	private Connection conn;
	private PreparedStatement st;
	private ResultSet rs;

	private Clob clob;

	private String messageNo;

	@Override
	public void init(Map parameterMap) {
		messageNo = (String)parameterMap.get("MESSAGE_NO");
	}

	@Override
	public InputStream getInputStream() {

		InputStream is = null;

		try {
			conn = ConnectionFactory.getConnection();
			st = conn.prepareStatement(SQL);
			st.setString(1, messageNo);
			rs = st.executeQuery();
			// If there is no row or an exception is caught, the result stays null, so the caller
			// gets no data rather than an error.
			if (rs.next()) {
				// getAsciiStream gives the text as ASCII bytes, while getReader exposes the same
				// column as full character data.
				clob = rs.getClob("MESSAGE_DRAFT");
				is = clob.getAsciiStream();
			}
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		}

		return is;
	}

	@Override
	public Reader getReader() {

		Reader reader = null;

		try {
			conn = ConnectionFactory.getConnection();
			st = conn.prepareStatement(SQL);
			st.setString(1, messageNo);
			rs = st.executeQuery();
			if (rs.next()) {
				clob = rs.getClob("MESSAGE_DRAFT");
				reader = clob.getCharacterStream();
			}
		} catch (SQLException|NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		}

		return reader;
	}

	@Override
	public void cleanup() {
		// A failure to free the clob is ignored, and the finally block still releases the
		// connection, statement and result set.
		try {
			if (clob != null) {
				clob.free();
			}
		} catch (SQLException e) {
			// Do nothing
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
	}

	@Override
	public String getContentType() {
		return "text/xml";
	}

	@Override
	public String getContentDisposition() {
		return "";
	}

}
