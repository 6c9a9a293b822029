/*
 * Streams one stored attachment for download: init takes the message number, getInputStream reads
 * the binary column and file name from the first matching row, and cleanup frees the blob and
 * releases the database resources. The connection, statement and result set are kept in fields so
 * they stay open while the stream is read. getContentDisposition relies on getInputStream having
 * set the file name first.
 */
package com.ec.frmw.mhm.screens.model.web;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class MessageOutAttachmentDownload extends AbstractDownloadContent {

	private static final Logger log = Logger.getLogger(MessageOutAttachmentDownload.class);

	private static final String SQL = "select * from MESSAGE_ATTACHMENT where MESSAGE_NO = ?";

	private Connection conn;
	private PreparedStatement st;
	private ResultSet rs;

	private Blob blob;

	private String messageNo;
	private String fileName;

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
			// Only the first row is used. With no row, or after a caught exception, the method
			// returns null and fileName stays null.
			if (rs.next()) {
				blob = rs.getBlob("ATTACHMENT");
				is = blob.getBinaryStream();
				fileName = rs.getString("FILE_NAME");
			}
		} catch (SQLException|NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
		}

		return is;
	}

	@Override
	public void cleanup() {
		try {
			if (blob != null) {
				blob.free();
			}
		} catch (SQLException e) {
			// Do nothing
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
	}

	@Override
	public String getContentType() {
		return "application/octet-stream";
	}

	/**
	 * When fileName is null, string concatenation produces filename=null.
	 */
	@Override
	public String getContentDisposition() {
		return "attachment;filename=" + fileName;
	}
}
