// Stand-in for Oracle's JDBC behaviour on H2: LOB writes through a "select ... for update" row, and the (+) outer join.
package com.ec.eccore.util.sql;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates Oracle's outer join on H2, but less fully: only the first "a.x(+) = b.y" condition, and
 * only in a query that has both FROM and WHERE, becomes a LEFT JOIN, whereas Oracle accepts
 * several (+) conditions.
 */
class OracleJdbc {

	private static final Pattern FOR_UPDATE = Pattern.compile("(?is)^\\s*(select\\s+.+?\\s+from\\s+(\\w+)\\s+where\\s+(.+?))\\s+for\\s+update\\s*$");

	private static final Pattern OUTER_JOIN = Pattern.compile("(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*(\\w+)\\.(\\w+)");

	private static final Pattern FROM_LIST = Pattern.compile("(?is)\\bfrom\\b(.+?)\\bwhere\\b");

	static Connection wrap(Connection conn) {
		return proxy(Connection.class, (p, method, args) -> {
			if (method.getName().equals("prepareStatement") && args != null && args[0] instanceof String) {
				String sql = outerJoin((String) args[0]);
				Matcher m = FOR_UPDATE.matcher(sql);
				if (m.matches()) {
					// The query runs without its "for update" clause, so no row is locked, unlike
					// Oracle, where the selected rows stay locked until commit or rollback.
					return lockingStatement(conn, conn.prepareStatement(m.group(1)), m.group(2), m.group(3));
				}
				args[0] = sql;
			}
			return invoke(conn, method, args);
		});
	}

	/** Runs "x.col(+) = y.col" as "y LEFT JOIN x ON x.col = y.col". */
	static String outerJoin(String sql) {
		Matcher join = OUTER_JOIN.matcher(sql);
		Matcher from = FROM_LIST.matcher(sql);
		if (!join.find() || !from.find()) {
			return sql;
		}
		String outer = join.group(1);
		String inner = join.group(3);
		String outerItem = null;
		List<String> items = new ArrayList<String>();
		for (String item : from.group(1).split(",")) {
			if (item.trim().endsWith(" " + outer)) {
				outerItem = item.trim();
			} else {
				items.add(item.trim());
			}
		}
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).endsWith(" " + inner)) {
				items.set(i, items.get(i) + " LEFT JOIN " + outerItem + " ON " + outer + "." + join.group(2) + " = " + inner + "." + join.group(4));
			}
		}
		String rewritten = sql.substring(0, from.start(1)) + " " + String.join(", ", items) + " " + sql.substring(from.end(1));
		return OUTER_JOIN.matcher(rewritten).replaceFirst("1 = 1");
	}

	private static PreparedStatement lockingStatement(Connection conn, PreparedStatement st, String table, String where) {
		Map<Integer, Object> params = new TreeMap<Integer, Object>();
		return proxy(PreparedStatement.class, (p, method, args) -> {
			if (method.getName().startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
				params.put((Integer) args[0], args[1]);
			}
			Object result = invoke(st, method, args);
			if (method.getName().equals("executeQuery")) {
				ResultSet rs = (ResultSet) result;
				return proxy(ResultSet.class, (p2, m2, a2) -> {
					Object value = invoke(rs, m2, a2);
					if (value == null || !(m2.getName().equals("getClob") || m2.getName().equals("getBlob"))) {
						return value;
					}
					String column = a2[0] instanceof String ? (String) a2[0] : rs.getMetaData().getColumnLabel((Integer) a2[0]);
					LobUpdate update = new LobUpdate(conn, "UPDATE " + table + " SET " + column + " = ? WHERE " + where, params);
					return value instanceof Clob ? clob((Clob) value, update) : blob((Blob) value, update);
				});
			}
			return result;
		});
	}

	/**
	 * Writing at a position (the first is 1) overwrites the old value from there and keeps a longer
	 * old tail, as Oracle does; a position past the end appends.
	 */
	private static Clob clob(Clob real, LobUpdate update) {
		return proxy(Clob.class, (p, method, args) -> {
			if (!method.getName().equals("setCharacterStream")) {
				return invoke(real, method, args);
			}
			String old = real.length() == 0 ? "" : real.getSubString(1, (int) real.length());
			int start = position(args[0], old.length());
			return new StringWriter() {
				public void close() throws IOException {
					String written = old.substring(0, start) + toString();
					update.run(written.length() < old.length() ? written + old.substring(written.length()) : written);
				}
			};
		});
	}

	private static Blob blob(Blob real, LobUpdate update) {
		return proxy(Blob.class, (p, method, args) -> {
			if (!method.getName().equals("setBinaryStream")) {
				return invoke(real, method, args);
			}
			byte[] old = real.length() == 0 ? new byte[0] : real.getBytes(1, (int) real.length());
			int start = position(args[0], old.length);
			return new ByteArrayOutputStream() {
				{
					write(old, 0, start);
				}

				public void close() throws IOException {
					if (count < old.length) {
						write(old, count, old.length - count);
					}
					update.run(toByteArray());
				}
			};
		});
	}

	/** The offset of a LOB position; like Oracle's driver, one below 1 is refused. */
	private static int position(Object pos, int length) throws SQLException {
		if ((Long) pos < 1) {
			throw new SQLException("Invalid argument(s) in call: position " + pos);
		}
		return (int) Math.min((Long) pos - 1, length);
	}

	private static class LobUpdate {
		private final Connection conn;
		private final String sql;
		private final Map<Integer, Object> params;

		LobUpdate(Connection conn, String sql, Map<Integer, Object> params) {
			this.conn = conn;
			this.sql = sql;
			this.params = params;
		}

		void run(Object value) throws IOException {
			try (PreparedStatement st = conn.prepareStatement(sql)) {
				st.setObject(1, value);
				for (Map.Entry<Integer, Object> param : params.entrySet()) {
					st.setObject(param.getKey() + 1, param.getValue());
				}
				st.executeUpdate();
			} catch (SQLException e) {
				throw new IOException("LOB write failed: " + e.getMessage(), e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
		try {
			return method.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
