/*
 * Turns JDBC result rows into lists of maps keyed by upper-cased column name, with every value
 * held as text: dates and times become ISO strings, CLOBs are read in full and nulls become empty
 * strings. toListofMaps walks the result set and calls toMap once per row.
 */
package com.ec.frmw.mhm.model.ejb.oracle.fileexchange;

import com.ec.eccore.util.date.DateHelper;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseHelper {
	public final static String DB_DIRECTION_OUTBOUND = "O";
	public final static String DB_DIRECTION_INBOUND = "I";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
	 */
	public final static int MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000; // milliseconds in a day

	/**
	 * Convert the current row in the result set to a Map
	 */
	private static Map toMap(final ResultSet rs) throws SQLException {
		// Keeps the columns in select-list order.
		final Map map = new LinkedHashMap();
		final ResultSetMetaData rsmd = rs.getMetaData();
		final int colCount = rsmd.getColumnCount();

		for (int i = 1; i <= colCount; i++) {
			final String columnName = rsmd.getColumnName(i).toUpperCase();
			final Object value = rs.getObject(i);

			// SQL NULL is stored as an empty string, so callers cannot tell it from an empty text
			// value.
			if (value == null) {
				map.put(columnName, "");
			} else {
				switch (rsmd.getColumnType(i)) {
					case Types.TIMESTAMP:
					case Types.DATE:
					case Types.TIME: {
						Date date = rs.getTimestamp(i);
						map.put(columnName, DateHelper.toIsoDate(date));
						break;
					}
					// The CLOB is copied in 4096-character chunks until read returns -1.
					case Types.CLOB:
						Clob clob = rs.getClob(i);
						char[] charBuf = new char[4096];
						int readLen = 0;
						StringWriter w = new StringWriter();
						try (Reader reader = clob.getCharacterStream()) {
							while ((readLen = reader.read(charBuf)) >= 0) {
								w.write(charBuf, 0, readLen);
							}
						} catch (IOException e) {
							// a text read only in part is no message
							throw new SQLException("Could not read " + columnName + ": " + e.getMessage(), e);
						}
						map.put(columnName, w.toString());
						break;
					default: {
						map.put(columnName, value.toString());
						break;
					}
				}
			}
		}
		return map;
	}

	/**
	 * Returns null, not an empty list, when the result set has no rows; the result set is closed
	 * here only when it had rows.
	 */
	public static List toListofMaps(final ResultSet rs) throws SQLException {
		if (!rs.next()) {
			return null;
		}

		final ArrayList arrayList = new ArrayList();

		do {
			arrayList.add(toMap(rs));
		} while (rs.next());
		rs.close();

		return arrayList;
	}
}
