// Stand-in for the host framework's result set converter: <data><class/><object/></data>, dates as yyyy-MM-ddTHH:mm:ss, a key of several columns as a Base64 map.
package com.ec.eccore.util.sql;

import com.ec.eccore.util.Base64;
import com.ec.eccore.util.date.DateHelper;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ResultSetToXMLConverter {

	private ResultSet resultSet;
	private String className;
	private final Set<String> primaryKey = new LinkedHashSet<String>();
	private final Map<String, Map<String, String>> metaAttributes = new LinkedHashMap<String, Map<String, String>>();

	public void setResultSet(ResultSet resultSet, String className) {
		this.resultSet = resultSet;
		this.className = className;
	}

	public void addPrimaryKey(String column) {
		primaryKey.add(column);
	}

	public void setPrimaryKey(Set columns) {
		primaryKey.clear();
		primaryKey.addAll(columns);
	}

	public void addMetaAttribute(String column, String name, String value) throws SQLException {
		metaAttributes.computeIfAbsent(column, c -> new LinkedHashMap<String, String>()).put(name, value);
	}

	/** The rows from the given (1-based) row on. */
	public Document toXML(int firstRow) throws SQLException {
		Document doc = DocumentHelper.createDocument();
		Element data = doc.addElement("data");
		Element classElement = data.addElement("class").addAttribute("name", className);
		ResultSetMetaData meta = resultSet.getMetaData();
		int columns = meta.getColumnCount();
		for (int i = 1; i <= columns; i++) {
			String column = meta.getColumnLabel(i).toUpperCase();
			Element property = classElement.addElement("property").addAttribute("name", column).addAttribute("datatype", dataType(meta, i));
			Map<String, String> attributes = metaAttributes.get(column);
			if (attributes != null) {
				for (Map.Entry<String, String> attribute : attributes.entrySet()) {
					property.addAttribute(attribute.getKey(), attribute.getValue());
				}
			}
		}
		int row = 0;
		while (resultSet.next()) {
			if (++row < firstRow) {
				continue;
			}
			Element object = data.addElement("object").addAttribute("name", className).addAttribute("status", "unchanged");
			Element id = object.addElement("id");
			TreeMap<String, String> key = new TreeMap<String, String>();
			for (int i = 1; i <= columns; i++) {
				String column = meta.getColumnLabel(i).toUpperCase();
				String value = value(meta, i);
				object.addElement("property").addAttribute("name", column).addAttribute("status", "unchanged").addAttribute("datavalue", value == null ? "" : value);
				if (primaryKey.contains(column)) {
					key.put(column, value);
				}
			}
			id.setText(id(key, row));
		}
		return doc;
	}

	private String id(TreeMap<String, String> key, int row) throws SQLException {
		if (key.isEmpty()) {
			return String.valueOf(row);
		}
		if (key.size() == 1) {
			String value = key.values().iterator().next();
			return value == null ? "" : value;
		}
		try {
			return new Base64().encode(key);
		} catch (IOException e) {
			throw new SQLException("Key not encodable: " + e.getMessage(), e);
		}
	}

	private String value(ResultSetMetaData meta, int i) throws SQLException {
		switch (meta.getColumnType(i)) {
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			Timestamp ts = resultSet.getTimestamp(i);
			return ts == null ? null : DateHelper.toIsoDate(ts);
		default:
			return resultSet.getString(i);
		}
	}

	private static String dataType(ResultSetMetaData meta, int i) throws SQLException {
		switch (meta.getColumnType(i)) {
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return "DATE";
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.BIGINT:
		case Types.TINYINT:
			return "INTEGER";
		case Types.NUMERIC:
		case Types.DECIMAL:
			return meta.getScale(i) == 0 ? "INTEGER" : "NUMBER";
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "NUMBER";
		default:
			return "STRING";
		}
	}
}
