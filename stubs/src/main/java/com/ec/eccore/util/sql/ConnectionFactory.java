// Stand-in for the host framework's connection factory: connections of the container's JTA DataSource (setting db.datasource), with Oracle's LOB and join behaviour.
package com.ec.eccore.util.sql;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;

import java.security.Principal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class ConnectionFactory {

	public static Connection getConnection() throws SQLException, NamingException {
		DataSource ds = (DataSource) InitialContext.doLookup(CustomiseMgr.getSetting("db.datasource"));
		return OracleJdbc.wrap(ds.getConnection());
	}

	/** The host opens the connection for the caller; the container's DataSource has one user. */
	public static Connection getConnection(Principal caller) throws SQLException, NamingException {
		return getConnection();
	}

	/** The message broker's tables share the host's database here. */
	public static Connection getMessageBrokerConnection() throws SQLException, NamingException {
		return getConnection();
	}

	public static void cleanUp(Connection conn) {
		cleanUp(conn, null, null);
	}

	public static void cleanUp(Statement st, ResultSet rs) {
		cleanUp(null, st, rs);
	}

	public static void cleanUp(Connection conn, Statement st, ResultSet rs) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
			// closing is best effort, as in the host
		}
		try {
			if (st != null) {
				st.close();
			}
		} catch (SQLException e) {
			// closing is best effort, as in the host
		}
		try {
			if (conn != null) {
				conn.close();
			}
		} catch (SQLException e) {
			// closing is best effort, as in the host
		}
	}
}
