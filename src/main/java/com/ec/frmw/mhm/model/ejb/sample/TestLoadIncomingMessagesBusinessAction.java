package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.inbound.LoadIncomingMessagesBusinessAction;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A sample implementation of the load incoming message business action 
 */
public class TestLoadIncomingMessagesBusinessAction extends LoadIncomingMessagesBusinessAction {
	
	/**
	 * Tracer-row counts for test messages 1008, 1009 and 1010, taken before and after the
	 * inherited load. A count that is never read keeps its previous value, or 0 on a fresh
	 * instance.
	 */
	private int initialMsg1008Count;
	private int initialMsg1009Count;
	private int initialMsg1010Count;
	private int finalMsg1008Count;
	private int finalMsg1009Count;
	private int finalMsg1010Count;
	
	/**
	 * Any failure is printed and ends setup early. Counts not yet read keep their old values, and
	 * execute still runs the load.
	 */
	private void setup(Connection conn) {
		PreparedStatement st = null;
		ResultSet rs = null;
		
		// 1) Set messages to ACCEPTED status to be able to load them
		// 2) Count how many tracer records for the messages are available
		try {
			InitialContext ctx = new InitialContext();
			MessageBroker messageBroker = (MessageBroker) ctx.lookup(MessageBroker.JNDI_APP_NAME);
			// The load picks up only ACCEPTED messages, so all three test messages are reset
			// first.
			messageBroker.setMessageStatus(
				"1008", "ACCEPTED", "Message status set to ACCEPTED");
			messageBroker.setMessageStatus(
				"1009", "ACCEPTED", "Message status set to ACCEPTED");
			messageBroker.setMessageStatus(
				"1010", "ACCEPTED", "Message status set to ACCEPTED");
			 
			// Test how many messages already exists for the 1008, 1009, 1010 messages
			st = conn.prepareStatement(
"select count(*) from t_temptext where ID = 'TestLoadIncomingMessages' and text = 'Message: '||?"); 
			st.setString(1, "1008");
			rs = st.executeQuery();
			if (rs.next()) {
				initialMsg1008Count = rs.getInt(1);
			}
			// Closed before the same statement is re-executed with the next id.
			rs.close();
			st.setString(1, "1009");
			rs = st.executeQuery();
			if (rs.next()) {
				initialMsg1009Count = rs.getInt(1);
			}
			rs.close();
			st.setString(1, "1010");
			rs = st.executeQuery();
			if (rs.next()) {
				initialMsg1010Count = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		} catch (NamingException e) {
			e.printStackTrace();
			return;
		} catch (EJBException e) {
			e.printStackTrace();
			return;
		} catch (MessageException e) {
			e.printStackTrace();
			return;
		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}
	}
	
	/**
	 * Repeats the setup query after the load so execute can compare each message's count with its
	 * initial value.
	 */
	private void checkResult(Connection conn) {
		PreparedStatement st = null;
		ResultSet rs = null;
		
		// Count the tracer records for the 1008, 1009 and 1010 messages after the load
		try {
			st = conn.prepareStatement(
"select count(*) from t_temptext where ID = 'TestLoadIncomingMessages' and text = 'Message: '||?"); 
			st.setString(1, "1008");
			rs = st.executeQuery();
			if (rs.next()) {
				finalMsg1008Count = rs.getInt(1);
			}
			rs.close();
			st.setString(1, "1009");
			rs = st.executeQuery();
			if (rs.next()) {
				finalMsg1009Count = rs.getInt(1);
			}
			rs.close();
			st.setString(1, "1010");
			rs = st.executeQuery();
			if (rs.next()) {
				finalMsg1010Count = rs.getInt(1);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		} catch (EJBException e) {
			e.printStackTrace();
			return;
		} finally {
			ConnectionFactory.cleanUp(st, rs);
		}
	}
	
	/**
	 * The execute method sets the test messages to ACCEPTED, loads the messages using
	 * the super class execute method, and then compares the tracer records for the 
	 * messages with the situation prior to the execution of the super class method.
	 * The result of the three tests is written in the response.
	 */
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		setup(conn);
		UserEventResponse response = (UserEventResponse) super.execute(conn);
		checkResult(conn);
		
		String responseText = response.getText();
		StringBuffer testResult = new StringBuffer();
		testResult.append(responseText);
		testResult.append(
"\n\nResult of loading of message 1008, 1009 and 1010:\n-------------------------------------------------------------------\n\n");
		// An unchanged count for 1008 is read as a successful rollback.
		if (finalMsg1008Count == initialMsg1008Count) {
			testResult.append("SUCCESSESSFUL rollback of message 1008\n");
		} else {
			testResult.append("FAILED rollback of message 1008\n");
		}
		// 1009 passes only if no tracer rows were added and the load response contains the
		// read-error text for 1009.
		if (finalMsg1009Count == initialMsg1009Count 
			&& responseText != null 
			&& responseText.contains("Got an exception while reading the message 1009:")) 
		{
			testResult.append("SUCCESSFUL handling of malformed message 1009\n");
		} else {
			testResult.append("FAILED handling of malformed message 1009\n");			
		}
		// 1010 passes only if its tracer count changed, meaning the load wrote rows for it.
		if (finalMsg1010Count != initialMsg1010Count) {
			testResult.append("SUCCESSFUL loading of well formed message 1010\n");
		} else {
			testResult.append("FAILED loading of well formed message 1010\n");
		}
		response.setText(testResult.toString());
		log.debug("Response: " + response.getText());
		return response;
	}
}
