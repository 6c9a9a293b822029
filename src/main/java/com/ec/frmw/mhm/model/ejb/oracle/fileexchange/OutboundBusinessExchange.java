/*
 * Writes each outbound message in status PREPARED to an XML file in its delivery address
 * directory, then marks it ACCEPTED. execute opens the broker connection into a field that
 * getMessages and updateMessageStatus both use. Those two methods therefore work only after
 * execute has set the field and before its finally block closes it.
 */
package com.ec.frmw.mhm.model.ejb.oracle.fileexchange;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.naming.NamingException;

public class OutboundBusinessExchange extends AbstractBusinessAction {

	private Connection msgbrokerConn;

	public Object execute(@SuppressWarnings("unused") Connection conn) throws BusinessActionExecuteException {
		UserEventResponse userEventResponse = new UserEventResponse();
		userEventResponse.setStatusCode(0);

		int i = 0;
		try {
			msgbrokerConn = ConnectionFactory.getMessageBrokerConnection();

			Collection messages = getMessages();

			// getMessages yields null rather than an empty collection when no rows match.
			if (messages == null) {
				userEventResponse.setText("No records processed");
				return userEventResponse;
			}

			Iterator it = messages.iterator();
			while (it.hasNext()) {
				Map map = (Map) it.next();

				// The name is ADDRESS, a separator, MSG_TYPE_MESSAGE_ID_, the first ten characters
				// of VALID_FROM, then .xml; address /out, type X and id 7 give /out/X_7_ followed
				// by those characters and .xml. An empty VALID_FROM makes substring throw.
				String fileName = (String) map.get("ADDRESS") + File.separatorChar + map.get("MSG_TYPE") + "_" + map.get("MESSAGE_ID") + "_" + ((String) map.get("VALID_FROM")).substring(0, 10) + ".xml";

				try (BufferedWriter out = new BufferedWriter(new FileWriter(fileName))) {
					out.write((String) map.get("MESSAGE_ORIGINAL"));
				}

				// The status changes only after the file is written and closed; an IOException
				// ends the loop, so later rows keep PREPARED.
				updateMessageStatus((String) map.get("MESSAGE_ID"));
				i++;
			}
		} catch (SQLException | NamingException | IOException e) {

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

		userEventResponse.setText(i + " records processed");
		return userEventResponse;
	}

	public Collection getMessages() throws SQLException {

		// A message joined to several mhm_msg_dm rows comes back once per row, so it is written to
		// each address and updated each time.
		String sql = " select z.message_id, z.valid_from, z.msg_type, z.recipient, z.message_original," +
				"\t\t d.method, d.address" +
				" from mhm_msg z, mhm_msg_dm d" +
				" where z.message_id = d.message_id and z.direction = 'O' " +
				" and z.status = 'PREPARED' " +
				" order by z.message_id ";

		PreparedStatement st = null;
		ResultSet rs = null;

		try {

			st = msgbrokerConn.prepareStatement(sql);

			rs = st.executeQuery();

			return DatabaseHelper.toListofMaps(rs);

		} finally {
			ConnectionFactory.cleanUp(st, rs);

		}
	}

	public void updateMessageStatus(String messageID) throws SQLException {

		PreparedStatement st = null;

		try {

			// generate SQL for updating message
			st = msgbrokerConn.prepareStatement(" update mhm_msg z" +
					" set z.status = 'ACCEPTED' " +
					" where z.message_id = ? "
			);

			// bind the message id
			st.setString(1, messageID);

			st.executeUpdate();

		} finally {

			ConnectionFactory.cleanUp(st, null);

		}

	}

}
