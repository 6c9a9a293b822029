// Stand-in for the host database's PL/SQL packages and view triggers, as H2 functions over the stand-in tables of host-db.sql.
package com.ec.eccore.host;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.h2.api.Trigger;
import org.h2.tools.RunScript;
import org.h2.tools.SimpleResultSet;

public class HostDatabase {

	/** Creates the stand-in packages and the module's schema when the database has no tables yet. */
	public static void createIfEmpty(String url) throws SQLException {
		try (Connection conn = DriverManager.getConnection(url, "sa", "")) {
			ResultSet rs = conn.getMetaData().getTables(null, null, "MHM_MSG", null);
			if (!rs.next()) {
				runScript(conn, "/host-db.sql");
				runScript(conn, "/schema.sql");
			}
		}
	}

	public static void runScript(Connection conn, String resource) throws SQLException {
		try (Reader in = new InputStreamReader(HostDatabase.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			RunScript.execute(conn, in);
		} catch (java.io.IOException e) {
			throw new SQLException("Cannot read " + resource, e);
		}
	}

	public static Clob emptyClob(Connection conn) throws SQLException {
		return conn.createClob();
	}

	public static Blob emptyBlob(Connection conn) throws SQLException {
		return conn.createBlob();
	}

	public static String objectCode(Connection conn, String objectId) throws SQLException {
		return first(conn, "select code from objects where object_id = ?", objectId);
	}

	public static String objectId(Connection conn, String className, String code) throws SQLException {
		return first(conn, "select object_id from objects where class_name = ? and code = ?", className, code);
	}

	public static String objectName(Connection conn, String objectId, Timestamp date) throws SQLException {
		return version(conn, "object_version", "name", objectId, date);
	}

	public static String versionName(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "object_version", "name", objectId, date);
	}

	public static String deliveryMethod(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "object_version", "delivery_method", objectId, date);
	}

	public static String deliveryMethod2(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "object_version", "delivery_method_2", objectId, date);
	}

	public static String companyId(Connection conn, String contactId) throws SQLException {
		return first(conn, "select company_id from company_contact where object_id = ?", contactId);
	}

	public static String ediSubAddress(Connection conn, String contactId, String ediAddress) throws SQLException {
		return first(conn, "select edi_sub_address from company_contact_edi where object_id = ? and edi_address = ?", contactId, ediAddress);
	}

	public static String hasDirectObjectAccess(Connection conn, String userId, String objectId, String className) throws SQLException {
		return first(conn, "select 'Y' from object_access where user_id = ? and object_id = ?", userId, objectId) == null ? "N" : "Y";
	}

	public static String loadJob(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "load_job", objectId, date);
	}

	public static String generateJob(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "generate_job", objectId, date);
	}

	public static String handling(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "handling", objectId, date);
	}

	public static String frequency(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "frequency", objectId, date);
	}

	public static String subject(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "subject", objectId, date);
	}

	public static String companyContactId(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "company_contact_id", objectId, date);
	}

	public static String xmlSchemaUrl(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "xml_schema_url", objectId, date);
	}

	public static String functionalAreaId(Connection conn, String objectId, Timestamp date, String op) throws SQLException {
		return version(conn, "message_def_version", "functional_area_id", objectId, date);
	}

	/** The next number of the key, counting from 1. */
	public static long assignNextNumber(Connection conn, String key) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement("update system_key set last_number = last_number + 1 where key_name = ?")) {
			st.setString(1, key);
			if (st.executeUpdate() == 0) {
				try (PreparedStatement insert = conn.prepareStatement("insert into system_key (key_name, last_number) values (?, 1)")) {
					insert.setString(1, key);
					insert.executeUpdate();
				}
			}
		}
		return Long.parseLong(first(conn, "select last_number from system_key where key_name = ?", key));
	}

	/** The procedure form: the number is the OUT parameter, the second column of the result. */
	public static ResultSet assignNextNumber(Connection conn, String key, String out) throws SQLException {
		SimpleResultSet result = new SimpleResultSet();
		result.addColumn("KEY_NAME", Types.VARCHAR, 64, 0);
		result.addColumn("NEXT_NUMBER", Types.BIGINT, 19, 0);
		if (!conn.getMetaData().getURL().startsWith("jdbc:columnlist:")) {
			result.addRow(key, assignNextNumber(conn, key));
		}
		return result;
	}

	public static void setUserSessionParameter(Connection conn, String name, String value) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement("merge into user_session_parameter (parameter_name, parameter_value) key (parameter_name) values (?, ?)")) {
			st.setString(1, name);
			st.setString(2, value);
			st.executeUpdate();
		}
	}

	/** The attribute of the object's version in force at date (the latest one that starts on or before it). */
	private static String version(Connection conn, String table, String column, String objectId, Timestamp date) throws SQLException {
		if (objectId == null || date == null) {
			return null;
		}
		try (PreparedStatement st = conn.prepareStatement("select " + column + " from " + table
				+ " where object_id = ? and daytime <= ? and (end_date is null or end_date > ?) order by daytime desc")) {
			st.setString(1, objectId);
			st.setTimestamp(2, date);
			st.setTimestamp(3, date);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	private static String first(Connection conn, String sql, String... params) throws SQLException {
		try (PreparedStatement st = conn.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				st.setString(i + 1, params[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The INSTEAD OF triggers of the views the code writes: dv_recipient (insert), dv_msg_free_text_template (update). */
	public static class ViewTrigger implements Trigger {

		private String view;

		public void init(Connection conn, String schemaName, String triggerName, String tableName, boolean before, int type) {
			this.view = tableName.toUpperCase();
		}

		public void fire(Connection conn, Object[] oldRow, Object[] newRow) throws SQLException {
			if ("DV_RECIPIENT".equals(view)) {
				try (PreparedStatement st = conn.prepareStatement("insert into recipient (message_no, edi_address, object_id, recipient_type,"
						+ " delivery_method, delivery_method_2, format_code) values (?, ?, ?, ?, ?, ?, ?)")) {
					for (int i = 0; i < 7; i++) {
						st.setObject(i + 1, newRow[i]);
					}
					st.executeUpdate();
				}
			} else {
				try (PreparedStatement st = conn.prepareStatement(
						"update msg_free_text_template set template = ?, last_updated_by = ? where object_id = ? and subject = ?")) {
					st.setObject(1, newRow[2]);
					st.setObject(2, newRow[3]);
					st.setObject(3, oldRow[0]);
					st.setObject(4, oldRow[1]);
					st.executeUpdate();
				}
			}
		}
	}
}
