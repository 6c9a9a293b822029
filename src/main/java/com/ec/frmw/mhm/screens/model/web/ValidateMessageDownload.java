/*
 * Hands download of a message validation result to a job class, chosen by message type and
 * validity time. init reads the request parameters, looks up the job class name in the message
 * definitions, then loads and instantiates that class by reflection. getInputStream,
 * getContentType and cleanup then forward to that job with the same four parameters. Lookup and
 * loading failures surface from init as DownloadContentException, so the other methods assume init
 * completed.
 */
package com.ec.frmw.mhm.screens.model.web;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.download.IDownloadContent;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.web.ValidateMessageJob;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ValidateMessageDownload extends AbstractDownloadContent implements IDownloadContent {

	private static final Logger log = Logger.getLogger(ValidateMessageDownload.class);

	private String messageId = null;
	private String source = null;
	private String dateValidFrom = null;
	private String messageType = null;

	/**
	 * This is set only by a successful init, and the forwarding methods dereference it without a
	 * null check.
	 */
	private ValidateMessageJob job = null;

	public void init(Map parameterMap) throws DownloadContentException {
		messageId = (String)parameterMap.get("MESSAGE_ID");
		source = (String)parameterMap.get("SOURCE");
		dateValidFrom = (String)parameterMap.get("DATE_VALID_FROM");
		messageType = (String)parameterMap.get("MESSAGE_TYPE");

		try {
			String className = getValidateJobClassName(messageType, dateValidFrom);
			// A null name comes from either no matching definition row or a null validate job
			// column.
			if (className == null) {
				throw new DownloadContentException("No validate job for message type " + messageType + " at " + dateValidFrom);
			}
			// asSubclass throws ClassCastException for a class outside the ValidateMessageJob
			// hierarchy. That exception is not among the caught types, so it leaves init
			// unwrapped.
			Class<? extends ValidateMessageJob> clazz = Class.forName(className).asSubclass(ValidateMessageJob.class);
			job = clazz.newInstance();
		} catch (SQLException|NamingException|ClassNotFoundException|InstantiationException|IllegalAccessException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new DownloadContentException(e.getMessage(), e);
		}
	}

	public InputStream getInputStream() {
		return job.getInputStream(messageId, source, messageType, dateValidFrom);
	}

	public void cleanup() {
		job.cleanup();
	}

	@Override
	public String getContentType() {
		return job.getContentType(messageId, source, messageType, dateValidFrom);
	}

	@Override
	public String getContentDisposition() {
		return "";
	}

	private String getValidateJobClassName(String messageType, String validFrom) throws SQLException, NamingException {

		String validateJobClass = null;

		// The time parameter is bound three times and parsed as YYYY-MM-DD"T"HH24:MI:SS. A missing
		// end_date is replaced by that time plus one day, which is always greater than it, so an
		// open-ended definition matches any time on or after its daytime.
		String sql = "select trim(d.message_validate_job) as validate_job from ov_message_definition d where d.code = ? and d.daytime <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') and nvl(d.end_date, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') + 1) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";

		Connection conn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			conn = ConnectionFactory.getConnection();
			st = conn.prepareStatement(sql);
			st.setString(1, messageType);
			st.setString(2, validFrom);
			st.setString(3, validFrom);
			st.setString(4, validFrom);
			log.debug("Executing sql: " + sql);
			log.debug("Parameter 1: " + messageType);
			log.debug("Parameter 2: " + validFrom);
			rs = st.executeQuery();
			// If several definitions match, whichever row the database returns first is used.
			if (rs.next()) {
				validateJobClass = rs.getString("VALIDATE_JOB");
			}
		} finally {
			ConnectionFactory.cleanUp(conn, st, rs);
		}
		return validateJobClass;
	}
}
