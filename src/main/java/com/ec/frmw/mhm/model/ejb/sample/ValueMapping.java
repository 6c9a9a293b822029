package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.sql.ResultSetToXMLConverter;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.IOException;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Reads and writes rows of Z_MESSAGE_VALUE_MAPPING as dom4j documents. The revision flags and the
 * data type map are static, so all instances share them, and the first getData call sets them.
 */
public class ValueMapping {
    private final Logger log = Logger.getLogger(this.getClass());
	// The table name that this page will be used on
	private final static String TABLE_NAME = "Z_MESSAGE_VALUE_MAPPING";
	
	// Primary Key set for this table
	private static final Set keySet;
	static {
		// TreeSet keeps the key columns sorted: DAYTIME, MAPPING_CATEGORY, SOURCE_ID,
		// SOURCE_VALUE. Every where clause and its parameter binding follows this order.
		keySet = new TreeSet();
		keySet.add("MAPPING_CATEGORY");
		keySet.add("SOURCE_ID");
		keySet.add("SOURCE_VALUE");
		keySet.add("DAYTIME");
	}
	
	// Map to hold the datatypes of each column
	private static Map dataTypeMap = CacheMgr.registerCacheableObject(new HashMap(), "ValueMapping::dataTypeMap");
	// Map to hold the active revision columns
	private static Map revisionColumnMap;
	// Flag if revision columns has been activated
	private static boolean revisionColumnsActivated;
	// Flag if revision columns has been checked
	private static boolean revisionColumnsChecked;
		
	// This method adds the mappingCategory parameter into the Select-statement
	public Document getData(String category)
			throws MessageException, RemoteException {
		log.info("The mappingGetValues method was called.");
		// LIKE lets the category carry % and _ wildcards.
		String sql = "select " + "MAPPING_CATEGORY, SOURCE_ID, SOURCE_VALUE, DAYTIME, TARGET_VALUE, CREATED_BY, CREATED_DATE, LAST_UPDATED_BY, LAST_UPDATED_DATE, RECORD_STATUS, REV_NO, REV_TEXT "
				+ "from " + TABLE_NAME
				+ " where MAPPING_CATEGORY like ?"
				+ " order by MAPPING_CATEGORY, SOURCE_ID, SOURCE_VALUE, DAYTIME, TARGET_VALUE";

		Document mappingValuesDoc = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionFactory.getMessageBrokerConnection();
			stmt = con.prepareStatement(sql);
			// This adds the mappingCategory to the select statement
			stmt.setString(1, category);
			if (log.isDebugEnabled()) {
				log.debug("Statement prepared for execution: " + sql);
			}
			rs = stmt.executeQuery();
			ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
			if (log.isDebugEnabled()) {
				log.debug("Converted resultset to XML:" + conv);
			}
			
			conv.setResultSet(rs, TABLE_NAME);
			conv.setPrimaryKey(keySet);
			
			// datatype
			addDefaultMetaAttributes(conv);

			mappingValuesDoc = conv.toXML(1);

			// Initialize the data type hash
			if(dataTypeMap == null || dataTypeMap.size() == 0) {
				// Filled once from the class description of the first result, before
				// processRevisionInfo removes revision properties, so the map also holds the
				// revision columns and their types. Insert statements list every column in this
				// map.
				Iterator it = mappingValuesDoc.selectNodes("/data/class/property").iterator();
				while (it.hasNext()) {
					Element propertyElement = (Element) it.next();
					String name = propertyElement.attributeValue("name");
					String type = propertyElement.attributeValue("datatype");
					if (log.isDebugEnabled()) {
						log.debug("Adding datatype: " + name + " - " + type);
					}
					dataTypeMap.put(name, type);
				}
			}

		} catch (SQLException e) {
			log.fatal("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} catch (NamingException e) {
			log.fatal("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(con, stmt, rs);
		}
		// Revision columns are moved to object attributes only after dataTypeMap has been filled
		// from the full class description.
		return processRevisionInfo(mappingValuesDoc);
	}

    // This method returns default record set with the right datatype for MAPPING_CATEGORY and DAYTIME columns.
	// This method adds the mappingCategory parameter into the Select-statement
	public Document getNewValueRecord(String category)
			throws MessageException, RemoteException {
		log.info("The mappingGetNewValueRecord method was called.");

		// Return today's date as daytime. Can not return null for initialization
		String sql = "select ? MAPPING_CATEGORY, '' SOURCE_ID, '' SOURCE_VALUE, '" + DateHelper.getToday() + "' DAYTIME, '' TARGET_VALUE from dual";

		// The query returns one row holding only the five display columns, with no revision
		// columns.
		Document mappingValuesDoc = null;
		Connection con = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			con = ConnectionFactory.getMessageBrokerConnection();
			stmt = con.prepareStatement(sql);
			// This adds the mappingCategory to the select statement
			stmt.setString(1, category);
			if (log.isDebugEnabled()) {
				log.debug("Statement prepared for execution: " + sql);
			}
			rs = stmt.executeQuery();
			ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
			if (log.isDebugEnabled()) {
				log.debug("Converted resultset to XML:" + conv);
			}
			
			conv.setResultSet(rs, TABLE_NAME);
			conv.setPrimaryKey(keySet);
			
			log.debug("Starting to add my own attribute: ");
			// datatype
			addDefaultMetaAttributes(conv);
			
			// Make editable
			conv.addMetaAttribute("SOURCE_ID", "vieweditable", "true");
			conv.addMetaAttribute("SOURCE_VALUE", "vieweditable", "true");
			conv.addMetaAttribute("DAYTIME", "vieweditable", "true");
			conv.addMetaAttribute("TARGET_VALUE", "vieweditable", "true");

			mappingValuesDoc = conv.toXML(1);

			// Update status to create
			Iterator it = mappingValuesDoc.selectNodes("//@status").iterator();
			// //@status matches every status attribute in the document, so mappingSaveValues
			// treats the returned row as an insert.
			while (it.hasNext()) {
				Node statusNode = (Node) it.next();
				statusNode.setText("create");
			}

		} catch (SQLException e) {
			log.fatal("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} catch (NamingException e) {
			log.fatal("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(con, stmt, rs);
		}
		// The new record selects no revision column: whether they are used is decided by getData.
		return revisionColumnsChecked ? processRevisionInfo(mappingValuesDoc) : mappingValuesDoc;
	}
	
	static {
		// Maps each revision column to the attribute name it carries on object elements.
		revisionColumnMap = new HashMap();
		revisionColumnMap.put("CREATED_BY", "datacreatedby");
		revisionColumnMap.put("CREATED_DATE", "datacreateddate");
		revisionColumnMap.put("LAST_UPDATED_BY", "datalastupdatedby");
		revisionColumnMap.put("LAST_UPDATED_DATE", "datalastupdateddate");
		revisionColumnMap.put("RECORD_STATUS", "datarecordstatus");
		revisionColumnMap.put("REV_NO", "datarevno");
		revisionColumnMap.put("REV_TEXT", "datarevtext");
	}
	
	private Document processRevisionInfo(Document data) {
		log.debug("The processRevisionInfo method was called.");
		
		// If checked and not activated return
		if(revisionColumnsChecked && !revisionColumnsActivated) {
			return data;
		}
	
		// Check if revision columns exists
		// Initialize linked list containing revision nodes
		List versionNodes = new LinkedList();

		// If revision columns have not been checked, then activate revision columns and turn off if not found.
		if(!revisionColumnsChecked) {
			revisionColumnsActivated = true;
		}
		
		Iterator it = revisionColumnMap.keySet().iterator();
		// The loop stops as soon as a column turns revision handling off. Once the check has
		// passed, a missing column is only skipped.
		while(revisionColumnsActivated && it.hasNext()) {
			String columnName = (String) it.next();
			// The first call decides for the life of the class whether revision handling is on.
			// All seven revision columns must appear under /data/class, and one missing column
			// turns it off for good. getNewValueRecord selects none of them, so it calls this only
			// once getData has decided.
			Node propertyNode = data.selectSingleNode("/data/class/property[@name='"+columnName+"']");
			if(propertyNode==null) {
				if(!revisionColumnsChecked) {
					// If column not found turn off revision columns
					revisionColumnsActivated = false;
				}
			} else {
				log.debug("Found " + ((Element) propertyNode).attributeValue("name"));
				versionNodes.add(propertyNode);
			}
		}
		// Set checked after checking it.
		revisionColumnsChecked = true;
		
		// If not revision columns active, return data
		if(!revisionColumnsActivated) {
			log.debug("Revision columns not found.");
			return data;
		}
		
		// Remove from class node. From /data/class
		it = versionNodes.iterator();
		while (it.hasNext()) {
			Node node = (Node) it.next();
			// The revision properties are taken out of the class description; they reach the
			// client only as object attributes set below.
			node.detach();
		}

		// Move revision columns from propery elements to object attributes
		Iterator objIterator = data.selectNodes("/data/object").iterator();
		while(objIterator.hasNext()) {
			Element objectElement = (Element) objIterator.next();

			// Add attributes for version columns
			it = revisionColumnMap.keySet().iterator();
			while(revisionColumnsActivated && it.hasNext()) {
				String columnName = (String) it.next();
		    	Element propertyElement = (Element) objectElement.selectSingleNode("property[@name='"+columnName+"']");
		    	// If element not found, then move on
		    	if(propertyElement == null) {
		    		continue;
		    	}

		    	// Detach node
		    	propertyElement.detach();

		    	// Append node as attribute to the object element
		    	objectElement.addAttribute((String) revisionColumnMap.get(columnName), propertyElement.attributeValue("datavalue"));
			}
		}
		
	    return data;
	}
	
	private Document extractRevisionInfo(Document data) {
		log.debug("The extractRevisionInfo method was called.");

		if(log.isDebugEnabled()) {
			log.debug("PRE extractRevisionInfo:");
			log.debug(this.formatXML(data));
		}
		
		// Move attribute columns to property elements under the same object nodes
		Iterator objIterator = data.selectNodes("/data/object").iterator();
		while(objIterator.hasNext()) {
			Element objectElement = (Element) objIterator.next();
			
			String columnName = "REV_TEXT";
			String attrName = (String) revisionColumnMap.get(columnName);
	    	Attribute attr = (Attribute) objectElement.selectSingleNode("@"+attrName);
	    	// If attribute found, then create property element with the same data	
	    	if(attr != null) {
		    	// Only REV_TEXT is moved back into a property. An absent attribute gives an empty
		    	// value, so every object still binds a REV_TEXT parameter.
		    	elementAddProperty(objectElement, columnName, attr.getStringValue(), (String) dataTypeMap.get(columnName));
	    	} else {
	    		elementAddProperty(objectElement, columnName, "", (String) dataTypeMap.get(columnName));
	    	}
		}

		if(log.isDebugEnabled()) {
			log.debug("POST extractRevisionInfo:");
			log.debug(this.formatXML(data));
		}

		return data;
	}

	/**
	 * Used only for debug output. A write error is printed, and whatever was written so far is
	 * returned.
	 */
	private String formatXML(Document data) {
		StringWriter out = new StringWriter();
		try {
			OutputFormat outformat = OutputFormat.createPrettyPrint();
			XMLWriter writer = new XMLWriter(out, outformat);
			// Write the document to the string writer
			writer.write(data);
			// Flush the writer
			writer.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	// Add all default attributes
	private void addDefaultMetaAttributes(ResultSetToXMLConverter conv) throws SQLException {
		// Key columns are marked not editable here; getNewValueRecord adds vieweditable true for
		// SOURCE_ID, SOURCE_VALUE and DAYTIME after this call.
		conv.addMetaAttribute("MAPPING_CATEGORY", "datatype", "STRING");
		conv.addMetaAttribute("MAPPING_CATEGORY", "viewcol", "1");
		conv.addMetaAttribute("MAPPING_CATEGORY", "vieweditable", "false");
		conv.addMetaAttribute("MAPPING_CATEGORY", "viewlabel", "Category");
		conv.addMetaAttribute("MAPPING_CATEGORY", "viewwidth", "120");

		conv.addMetaAttribute("SOURCE_ID", "datatype", "STRING");
		conv.addMetaAttribute("SOURCE_ID", "viewcol", "2");
		conv.addMetaAttribute("SOURCE_ID", "vieweditable", "false");
		conv.addMetaAttribute("SOURCE_ID", "viewlabel", "Source ID");
		conv.addMetaAttribute("SOURCE_ID", "viewwidth", "150");

		conv.addMetaAttribute("SOURCE_VALUE", "datatype", "STRING");
		conv.addMetaAttribute("SOURCE_VALUE", "viewcol", "3");
		conv.addMetaAttribute("SOURCE_VALUE", "vieweditable", "false");
		conv.addMetaAttribute("SOURCE_VALUE", "viewlabel", "Source Value");
		conv.addMetaAttribute("SOURCE_VALUE", "viewwidth", "150");

		conv.addMetaAttribute("DAYTIME", "datatype", "DATE");
		conv.addMetaAttribute("DAYTIME", "viewcol", "4");
		conv.addMetaAttribute("DAYTIME", "vieweditable", "false");
		conv.addMetaAttribute("DAYTIME", "viewformatmask", "yyyy-MM-dd");
		conv.addMetaAttribute("DAYTIME", "viewlabel", "Daytime");
		conv.addMetaAttribute("DAYTIME", "viewwidth", "70");

		conv.addMetaAttribute("TARGET_VALUE", "datatype", "STRING");
		conv.addMetaAttribute("TARGET_VALUE", "viewcol", "5");
		conv.addMetaAttribute("TARGET_VALUE", "vieweditable", "true");
		conv.addMetaAttribute("TARGET_VALUE", "viewlabel", "Target Value");
		conv.addMetaAttribute("TARGET_VALUE", "viewwidth", "150");
	}
	
	// Get key map [key column, value]
	private Map getKeyMap(Element objectElement) throws IOException,
			ClassNotFoundException, MessageException {
		Map keyMap = new TreeMap();
		
		String tableName = objectElement.attributeValue("name");
		// The object must have an id child, or getText throws a NullPointerException.
		String id = objectElement.selectSingleNode("id").getText();

		// keySet always holds four columns here, so this branch is the one taken. A missing
		// property yields a null value; callers use only the map's key set.
		if (keySet.size() > 1) {
			// Build key map from the key columns of the object
			Iterator keyIt = keySet.iterator();
			while (keyIt.hasNext()) {
				String columnName = (String) keyIt.next();
				Node valueNode = objectElement.selectSingleNode("property[@name='" + columnName + "']/@datavalue");
				keyMap.put(columnName, valueNode == null ? null : valueNode.getText());
			}
		} else if (keySet.size() == 1) {
			// Build key map for one column pk
			keyMap.put(keySet.iterator().next(), id);
		} else {
			throw new MessageException("No primary key defined for table " + tableName);
		}
		return keyMap;
	}

	// Generates an 'update' sql
	private String getValueMapUpdateStatement(Map dataTypeMap, Element objectElement) throws MessageException, IOException, ClassNotFoundException {

		String tableName = objectElement.attributeValue("name");
		String id = objectElement.selectSingleNode("id").getText();
		log.debug("Table name: " + tableName + ", Id: " + id);

		Map keyMap = getKeyMap(objectElement);
		Set keySet = keyMap.keySet();

		// Only the known table is updated, the name from the request is not trusted
		String sql = "update " + TABLE_NAME + " set ";

		boolean addSeparator = false;
		Iterator propertyIterator = objectElement.selectNodes("property").iterator();
		while (propertyIterator.hasNext()) {
			Element propertyElement = (Element) propertyIterator.next();

			String columnName = propertyElement.attributeValue("name");
			// ignore the primary keys
			if (keySet.contains(columnName)) {
				continue;
			}
			// Only known columns may be put into the statement
			if (!dataTypeMap.containsKey(columnName)) {
				throw new MessageException("Unknown column " + columnName + ".");
			}
			// Add separator
			if (addSeparator) {
				sql += ", ";
			} else {
				addSeparator = true;
			}

			if ("DATE".equalsIgnoreCase((String) dataTypeMap.get(columnName))) {
				// DATE columns are bound as strings and parsed by to_date, so their values must be
				// year-month-day, a literal T, then 24-hour time.
				sql += columnName + " = " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
			} else {
				sql += columnName + " = " + "? ";
			}
		}

		// Finalize update statement
		sql += " where ";

		Iterator keyIt = keySet.iterator();
		addSeparator = false;
		while (keyIt.hasNext()) {
			String columnName = (String) keyIt.next();

			// Only known columns may be put into the statement
			if (!dataTypeMap.containsKey(columnName)) {
				throw new MessageException("Unknown column " + columnName + ".");
			}
			// Add separator
			if (addSeparator) {
				sql += " AND ";
			} else {
				addSeparator = true;
			}
			
			
			if ("DATE".equalsIgnoreCase((String) dataTypeMap.get(columnName))) {
				sql += columnName + " = " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
			} else {
				sql += columnName + " = " + "? ";
			}
			
		}

		return sql;
	}

	// Generates a 'delete ...' sql statement
	private String getValueMapDeleteStatement(Element objectElement) throws MessageException, IOException, ClassNotFoundException {
		String id = objectElement.selectSingleNode("id").getText();
		log.debug("Table name: " + TABLE_NAME + ", Id: " + id);

		Map keyMap = getKeyMap(objectElement);
		Set keySet = keyMap.keySet();

		// A row is matched on all four key columns, with placeholders in sorted key order.
		String sql = "delete from " + TABLE_NAME + " where ";

		boolean addSeparator = false;
		
		
		// Loop through the key columns
		Iterator keyIt = keySet.iterator();
		addSeparator = false;
		while (keyIt.hasNext()) {
			String columnName = (String) keyIt.next();

			// Only known columns may be put into the statement
			if (!dataTypeMap.containsKey(columnName)) {
				throw new MessageException("Unknown column " + columnName + ".");
			}
			// Add separator
			if (addSeparator) {
				sql += " AND ";
			} else {
				addSeparator = true;
			}
			
			
			if ("DATE".equalsIgnoreCase((String) dataTypeMap.get(columnName))) {
				sql += columnName + " = " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
			} else {
				sql += columnName + " = " + "? ";
			}
			
		}
		return sql;
	}	

	// Generates 'insert into ...' sql statement
	private String getValueMapInsertStatement()
			throws IOException, ClassNotFoundException {
		if (log.isDebugEnabled()) {
			log.debug("Table name: " + TABLE_NAME);
		}
		// HashMap order, not sorted; the binding in mappingSaveValues walks the same key set in
		// the same order.
		Set keySet = dataTypeMap.keySet();

		String sql = "insert into " + TABLE_NAME + " (";
		
		// Create columnlist for SQL
		boolean addSeparator = false;
		
		// Loop through
		Iterator keyIt = keySet.iterator();
		addSeparator = false;
		while (keyIt.hasNext()) {
			String columnName = (String) keyIt.next();

			// Add separator
			if (addSeparator) {
				sql += ", ";
			} else {
				addSeparator = true;
			}
			
			sql += columnName;
		}
		
		sql += ") VALUES (";
		// Loop through
		keyIt = keySet.iterator();
		addSeparator = false;
		while (keyIt.hasNext()) {
			String columnName = (String) keyIt.next();

			// Add separator
			if (addSeparator) {
				sql += ", ";
			} else {
				addSeparator = true;
			}
			
			if ("DATE".equalsIgnoreCase((String) dataTypeMap.get(columnName))) {
				sql += "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
			} else {
				sql += "?";
			}
			
		}
		sql += ")";

		return sql;
	}

	/* Performs the actual insert update or delete.
	 * Should be generalized into a generic save method.
	 * */
	public void mappingSaveValues(Document data) throws MessageException, RemoteException {
	
		String updateStatement = null;
		String deleteStatement = null;
		String insertStatement = null;
		
		Iterator it;

		Connection conn = null;
		PreparedStatement stmt = null;
		
		try {
			conn = ConnectionFactory.getMessageBrokerConnection();

			// Verify that the column data has been stored.
			if(dataTypeMap.size()==0) {
				throw new MessageException("No columns found in dataset.");
			}
			
			// Set user name to database context
			if(revisionColumnsActivated) {
				// The user is set on this connection before any insert, update or delete runs on
				// it.
				setDbSessionUser(conn);

				// extractRevisionInfo appends a REV_TEXT property to every object, so REV_TEXT
				// becomes part of the update's set clause and its parameters.
				data = extractRevisionInfo(data);
	            
			}
			
			// Process modify's
			it = data.selectNodes("/data/object[@status='modify']").iterator();
		    if (it.hasNext()) {
    	    	Element objectElement = (Element) it.next();
				String tableName = objectElement.attributeValue("name");
				String id = objectElement.selectSingleNode("id").getText();
    			if (log.isDebugEnabled()) {
    				log.debug("Table name: " + tableName + ", Id: " + id);
    			}

    			// Appended after REV_TEXT, so it comes last in the set clause built from this
    			// object.
    			if(revisionColumnsActivated) {
    				// Last updated by
    				elementAddProperty(objectElement, "LAST_UPDATED_BY", ECSessionContext.getUserId(), (String) dataTypeMap.get("LAST_UPDATED_BY"));
    			}

    			Map keyMap = getKeyMap(objectElement);
    			Set keySet = keyMap.keySet();
    			
    			int columnNo;
    			
    			if (keySet.size() == 0) {
    				throw new MessageException("No primary key defined for table " + tableName + ".");
    			}
    			
    	    	// if first record in data, then create prepared statements
    	    	if(updateStatement==null) {
	    			// Create update statement
	    			updateStatement = getValueMapUpdateStatement(dataTypeMap, objectElement);
	    			
	    			if (log.isDebugEnabled()) {
	    				log.debug("UPDATE SQL: " + updateStatement);
	    			}
	    			stmt = conn.prepareStatement(updateStatement);
    	    	}

    			// Set parameters of update
				columnNo = 1;
				// The set clause was built from the first modified object's property order and is
				// prepared once. Every modified object must therefore carry the same non-key
				// properties in the same order, since each value goes to the next placeholder.
				Iterator propertyIterator = objectElement.selectNodes("property").iterator();
				while (propertyIterator.hasNext()) {
					Element propertyElement = (Element) propertyIterator.next();

					String columnName = propertyElement.attributeValue("name");
					String columnValue = propertyElement.attributeValue("datavalue");
					if (keySet.contains(columnName)) {
						continue;
					}
					if (log.isDebugEnabled()) {
						log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
					}
					stmt.setString(columnNo, columnValue);
					
					columnNo++;
				}

				if(columnNo==0) {
					throw new MessageException("No columns to updated for table " + tableName + ".");
				}

				// Set parameters in where clause
		    	Iterator keyIt = keySet.iterator();
				while (keyIt.hasNext()) {
					String columnName = (String) keyIt.next();
					// Each object needs a property for every key column. A missing one makes
					// selectSingleNode return null and getText throw a NullPointerException.
					String columnValue = objectElement.selectSingleNode("property[@name='" + columnName + "']/@datavalue").getText();
					if (log.isDebugEnabled()) {
						log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
					}
					stmt.setString(columnNo, columnValue);
					
					columnNo++;
				}
			
				// Execute update statement
				stmt.executeUpdate();

	    		// If more records, then do also update
				while (it.hasNext()) {
					objectElement = (Element) it.next();
	    			if(revisionColumnsActivated) {
	    				elementAddProperty(objectElement, "LAST_UPDATED_BY", ECSessionContext.getUserId(), (String) dataTypeMap.get("LAST_UPDATED_BY"));
	    			}
	    			// Set parameters of update
    				columnNo = 1;
    				propertyIterator = objectElement.selectNodes("property").iterator();
					while (propertyIterator.hasNext()) {
						Element propertyElement = (Element) propertyIterator.next();
	
						String columnName = propertyElement.attributeValue("name");
						String columnValue = propertyElement.attributeValue("datavalue");
						if (keySet.contains(columnName)) {
							continue;
						}
						if (log.isDebugEnabled()) {
							log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
						}
						stmt.setString(columnNo, columnValue);
						
						columnNo++;
					}
	
					// Set parameters in where clause
			    	keyIt = keySet.iterator();
					while (keyIt.hasNext()) {
						String columnName = (String) keyIt.next();
						String columnValue = objectElement.selectSingleNode("property[@name='" + columnName + "']/@datavalue").getText();
						if (log.isDebugEnabled()) {
							log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
						}
						stmt.setString(columnNo, columnValue);
						
						columnNo++;
			    	}
				
					// Execute update statement
					stmt.executeUpdate();

				}

				// close statement
				stmt.close();
				// Cleared so the finally block does not close it again and the next group can hold
				// its own statement.
				stmt = null;
		    }

			// Process remove's
			it = data.selectNodes("/data/object[@status='remove']").iterator();
		    if (it.hasNext()) {
    	    	Element objectElement = (Element) it.next();
				String tableName = objectElement.attributeValue("name");
				String id = objectElement.selectSingleNode("id").getText();
    			if (log.isDebugEnabled()) {
    				log.debug("Table name: " + tableName + ", Id: " + id);
    			}
    			
    			Map keyMap = getKeyMap(objectElement);
    			Set keySet = keyMap.keySet();
    			
    			int columnNo;
    			
    	    	// if first record in data, then create prepared statements
    	    	if(deleteStatement==null) {
	    			// Create delete statement
	    			deleteStatement = getValueMapDeleteStatement(objectElement);
	    			
	    			if (log.isDebugEnabled()) {
	    				log.debug("DELETE SQL: " + deleteStatement);
	    			}
	    			stmt = conn.prepareStatement(deleteStatement);
    	    	}

				// Set parameters in where clause
    			columnNo = 1;
		    	Iterator keyIt = keySet.iterator();
				while (keyIt.hasNext()) {
					String columnName = (String) keyIt.next();
					String columnValue = objectElement.selectSingleNode("property[@name='" + columnName + "']/@datavalue").getText();
					if (log.isDebugEnabled()) {
						log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
					}
					stmt.setString(columnNo, columnValue);
					
					columnNo++;
		    	}
			
				// Execute delete statement
				stmt.executeUpdate();

	    		// If more records, then do also delete
				while (it.hasNext()) {
					objectElement = (Element) it.next();
					// Set parameters in where clause
    				columnNo = 1;
			    	keyIt = keySet.iterator();
					while (keyIt.hasNext()) {
						String columnName = (String) keyIt.next();
						String columnValue = objectElement.selectSingleNode("property[@name='" + columnName + "']/@datavalue").getText();
						if (log.isDebugEnabled()) {
							log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
						}
						stmt.setString(columnNo, columnValue);
						
						columnNo++;
			    	}
				
					// Execute delete statement
					stmt.executeUpdate();

				}

				// close statement
				stmt.close();
				stmt = null;
		    }

			// Process create's
		    it = data.selectNodes("/data/object[@status='create']").iterator();
		    if (it.hasNext()) {
    	    	Element objectElement = (Element) it.next();
				String tableName = objectElement.attributeValue("name");
				String id = objectElement.selectSingleNode("id").getText();
    			if (log.isDebugEnabled()) {
    				log.debug("Table name: " + tableName + ", Id: " + id);
    			}

    			if(revisionColumnsActivated) {
    				// Created by
    				objectElement.addAttribute((String) revisionColumnMap.get("CREATED_BY"), ECSessionContext.getUserId());
    			}

    			// if first record in data, then create prepared statements
    	    	if(insertStatement == null) {
	    			// Create insert statement
	    			insertStatement = getValueMapInsertStatement();

	    			if (log.isDebugEnabled()) {
	    				log.debug("INSERT SQL: " + insertStatement);
	    			}
		
				    // prepare sql
				    stmt = conn.prepareStatement(insertStatement);
    	    	}
				
				// All known columns
				Set keySet = dataTypeMap.keySet();

				// Set parameters of insert
				int columnNo = 1;
				Iterator keyIt = keySet.iterator();
				while (keyIt.hasNext()) {
					String columnName = (String) keyIt.next();
					// Revision columns are read from the object's attributes, all others from
					// property datavalues. The same dataTypeMap key order drives the column list,
					// the VALUES placeholders and this binding, so the map must not change between
					// them.
					String columnValue = getColumnValue(objectElement, columnName);
					if (log.isDebugEnabled()) {
						log.debug("Column Name: " + columnName);
						log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
					}
					stmt.setString(columnNo, columnValue);
					
					columnNo++;
				}

				// Execute insert statement
				stmt.executeUpdate();

	    		// If more records, then do also insert
				while (it.hasNext()) {
					objectElement = (Element) it.next();
	    			if(revisionColumnsActivated) {
	    				objectElement.addAttribute((String) revisionColumnMap.get("CREATED_BY"), ECSessionContext.getUserId());
	    			}
	    			// Set parameters of insert
    				columnNo = 1;
			    	keyIt = keySet.iterator();
					while (keyIt.hasNext()) {
						String columnName = (String) keyIt.next();
						String columnValue = getColumnValue(objectElement, columnName);
						if (log.isDebugEnabled()) {
							log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
						}
						stmt.setString(columnNo, columnValue);
						
						columnNo++;
			    	}
				
					// Execute insert statement
					stmt.executeUpdate();

				}

				// close statement
				stmt.close();
				stmt = null;
		    
		    }
			
		} catch (IOException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} catch (SQLException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} catch (NamingException e) {
			log.error("Got an exception: " + e.getMessage(), e);
			throw new MessageException(e.getMessage(), e);
		} finally {
			ConnectionFactory.cleanUp(conn, stmt, null);
		}
		
	}
	
	/**
	 * This method collects values for a specific column. If the column is 
	 * a column with revision information then get value from element or attributes.
	 * */
	private String getColumnValue(Element objectElement, String propertyName) {
    	String value = null;
		if (revisionColumnMap.keySet().contains(propertyName)) {
			value = objectElement.attributeValue((String) revisionColumnMap.get(propertyName));
		} else {
			// A created object must have a property for every non-revision column in dataTypeMap,
			// or selectSingleNode returns null and getText throws a NullPointerException. A
			// missing revision attribute yields null.
			value = objectElement.selectSingleNode("property[@name='" + propertyName + "']/@datavalue").getText();
		}
		return value;
	}
	
	/** Helper method to add a property element to object element. */
	private void elementAddProperty(Element element, String name,
			String value, String type) {
		
		Element newElement = element.addElement("property");
		newElement.addAttribute("name", name);
		newElement.addAttribute("datavalue", value);
		newElement.addAttribute("datatype", type);
	}

	private void setDbSessionUser(Connection conn) throws SQLException {
		String userName = ECSessionContext.getUserId();
		if(log.isDebugEnabled()) {
			log.debug("Setting username on session: " + userName);
		}
		
		CallableStatement cstmt = null;
		try {
			// Called on the caller's connection so the parameter is set where the following
			// statements run.
			cstmt = conn.prepareCall("{call ecdp_user_session.SETUSERSESSIONPARAMETER('USERNAME',?)}");
			cstmt.setString(1, userName);
			cstmt.execute();
		} finally {
			ConnectionFactory.cleanUp(cstmt, null);
		}
	}
}
