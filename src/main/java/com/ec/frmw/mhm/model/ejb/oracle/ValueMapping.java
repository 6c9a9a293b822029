/*
 * Reads and writes the rows of one value-mapping table, filtered by a configured system reference,
 * and turns them into XML documents for an editing view. getData selects one category's rows
 * through ResultSetToXMLConverter and caches each column's datatype in a static map on the first
 * read. When the table has all seven revision columns, it then moves them out of the property
 * lists and into attributes on each object element. getNewValueRecord builds a one-row template
 * marked for creation. mappingSaveValues takes an edited document back and runs updates, deletes
 * and inserts for objects whose status is modify, remove or create, building the SQL from the
 * cached datatype map, so getData must have filled that map before any save.
 */
package com.ec.frmw.mhm.model.ejb.oracle;

import com.ec.eccore.util.CacheMgr;
import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.sql.ResultSetToXMLConverter;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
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

import javax.ejb.FinderException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * All shared state is static, so every instance sees the same cached datatypes and the same
 * revision decision; only the logger belongs to the instance.
 */
public class ValueMapping {

  /**
   * Logger bound to the runtime class, so a subclass logs under its own name.
   */
  private final Logger log;
  private static final String TABLE_NAME = "mhm_MESSAGE_VALUE_MAPPING";
  /**
   * Primary-key columns handed to the converter. A TreeSet iterates them alphabetically: DAYTIME,
   * MAPPING_CATEGORY, SOURCE_ID, SOURCE_VALUE. Only the static block adds to it (the locals named
   * keySet elsewhere shadow it), so its size of four decides which branch getKeyMap takes.
   */
  private static final Set keySet;
  /**
   * Maps column names to datatype text and is shared by all instances. It is filled from the first
   * getData result that finds it empty and read by every statement builder, and mappingSaveValues
   * refuses to run while it is empty. Its key iteration order also fixes the column order of
   * inserts.
   */
  private static Map dataTypeMap;
  /**
   * Maps each revision column to the object-element attribute that holds its value after
   * processRevisionInfo has moved it, e.g. REV_NO to datarevno.
   */
  private static Map revisionColumnMap;
  /**
   * True when the table was found to have every column in revisionColumnMap; it decides whether
   * documents are reshaped and whether saves stamp the session user id.
   */
  private static boolean revisionColumnsActivated;
  /**
   * Set by the first processRevisionInfo call; after that, revisionColumnsActivated is never
   * changed again, so the check is made once per class load.
   */
  private static boolean revisionColumnsChecked;
  
  static {
      keySet = new TreeSet();
      keySet.add("MAPPING_CATEGORY");
      keySet.add("SOURCE_ID");
      keySet.add("SOURCE_VALUE");
      keySet.add("DAYTIME");
      
      // The map is created through CacheMgr under a fixed name, and the object that call returns
      // is the one used from then on.
      dataTypeMap = (Map) CacheMgr.registerCacheableObject(new HashMap(), "ValueMapping::dataTypeMap");
      
      revisionColumnMap = new HashMap();
      revisionColumnMap.put("CREATED_BY", "datacreatedby");
      revisionColumnMap.put("CREATED_DATE", "datacreateddate");
      revisionColumnMap.put("LAST_UPDATED_BY", "datalastupdatedby");
      revisionColumnMap.put("LAST_UPDATED_DATE", "datalastupdateddate");
      revisionColumnMap.put("RECORD_STATUS", "datarecordstatus");
      revisionColumnMap.put("REV_NO", "datarevno");
      revisionColumnMap.put("REV_TEXT", "datarevtext");
  }

  /**
   * Constructor
   */
  public ValueMapping() {
    log = Logger.getLogger(getClass());
  }

  /**
   * Get values for a mapping category.
   * @param category
   *
   * @return Document A XML document containing the table.
   * @throws MessageException
   */
  public Document getData(String category) throws MessageException{

      log.info("The mappingGetValues method was called.");
      
      // The category is bound to a LIKE condition, so SQL wildcards in it match several
      // categories; rows come back sorted by the key columns and then the target value.
      final String sql = 
          "select MAPPING_CATEGORY, SOURCE_ID, SOURCE_VALUE, DAYTIME, TARGET_VALUE, CREATED_BY, CREATED_DATE, LAST_UPDATED_BY, LAST_UPDATED_DATE, RECORD_STATUS, REV_NO, REV_TEXT from " + TABLE_NAME + 
          " where MAPPING_CATEGORY like ? AND EC_SYSTEM_REF = ? order by MAPPING_CATEGORY, SOURCE_ID, SOURCE_VALUE, DAYTIME, TARGET_VALUE";          

      
      Document mappingValuesDoc = null;
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          con = ConnectionFactory.getMessageBrokerConnection();
          stmt = con.prepareStatement(sql);
          // JDBC parameter indices start at 1 and follow the placeholder order: category first,
          // then the system reference.
          int param = 1;
          stmt.setString(param++, category);
          stmt.setString(param++, getSystemRef());
          if (log.isDebugEnabled()) {
              log.debug("Statement prepared for execution: " + sql);
          }
          rs = stmt.executeQuery();
          ResultSetToXMLConverter conv = new ResultSetToXMLConverter();
          if (log.isDebugEnabled()) {
              log.debug("Converted resultset to XML:" + conv);
          }
          // The converter gets the table name, the key columns and the view meta attributes before
          // toXML builds the document from the result set.
          conv.setResultSet(rs, TABLE_NAME);
          conv.setPrimaryKey(keySet);
          addDefaultMetaAttributes(conv);
          mappingValuesDoc = conv.toXML(1);

          // Add datatype
          if (dataTypeMap == null || dataTypeMap.size() == 0) {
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
      // Reshaping happens after the resources are released. The first getData to reach this line
      // also decides, for the life of the class, whether revision columns are in use.
      return processRevisionInfo(mappingValuesDoc);
  }
  
  
  
  
  
  /**
   * Get values for a new record.
   * @param category
   *
   * @return Document A XML document containing the table.
   * @throws MessageException
   */
  public Document getNewValueRecord(String category) throws MessageException{

      log.info("The mappingGetNewValueRecord method was called.");
      
      // Selects one row from dual holding the bound category, empty key and target values, and
      // today's date from DateHelper written into the SQL text as a literal; no revision column is
      // selected.
      final String sql = "select ? MAPPING_CATEGORY, '' SOURCE_ID, '' SOURCE_VALUE, '" + 
              DateHelper.getToday() + "' DAYTIME, '' TARGET_VALUE from dual";          
      
      Document mappingValuesDoc = null;
      Connection con = null;
      PreparedStatement stmt = null;
      ResultSet rs = null;
      try {
          con = ConnectionFactory.getMessageBrokerConnection();
          stmt = con.prepareStatement(sql);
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
          addDefaultMetaAttributes(conv);
          // On existing rows only TARGET_VALUE is editable, but a new record lets the user fill in
          // all four visible columns; these attributes are added after the defaults, which set
          // them to false.
          conv.addMetaAttribute("SOURCE_ID", "vieweditable", "true");
          conv.addMetaAttribute("SOURCE_VALUE", "vieweditable", "true");
          conv.addMetaAttribute("DAYTIME", "vieweditable", "true");
          conv.addMetaAttribute("TARGET_VALUE", "vieweditable", "true");
          mappingValuesDoc = conv.toXML(1);
          // Every status attribute in the document is set to create, so mappingSaveValues picks
          // this row up in its insert block.
          Iterator statusIterator = mappingValuesDoc.selectNodes("//@status").iterator();
          while (statusIterator.hasNext()) {
              Node statusNode = (Node) statusIterator.next();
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

  

  /**
   * This method removes the revision info columns from the document, and adds data columns if they exists.
   * @param data
   * @return the document without some of the data columns, and with some added data columns.
   */
  private Document processRevisionInfo(Document data) {
      log.debug("The processRevisionInfo method was called.");
      
      // Once the check has been made and has failed, documents pass through unchanged.
      if((revisionColumnsChecked && !revisionColumnsActivated)) {
          return data;
      }
      
      List versionNodes = new LinkedList();
      // On the first call, activation is assumed and then withdrawn at the first revision column
      // missing from the class-level property list.
      if(!revisionColumnsChecked) {
          revisionColumnsActivated = true;
      }
      
      Iterator it = revisionColumnMap.keySet().iterator();
      // The loop stops as soon as activation is withdrawn. For example, if the table has no
      // REV_TEXT column, the first call leaves the document untouched, and all later documents and
      // saves get no revision handling. After the first call, a missing column is simply skipped.
      while(revisionColumnsActivated && it.hasNext()) {
          String columnName = (String)it.next();
          Node propertyNode = data.selectSingleNode("/data/class/property[@name='" + columnName + "']");
          if(propertyNode == null) {
              if(!revisionColumnsChecked) {
                  revisionColumnsActivated = false;
              }
          } else {
              log.debug("Found " + ((Element)propertyNode).attributeValue("name"));
              versionNodes.add(propertyNode);
          }
      }
      
      revisionColumnsChecked = true;
      
      if(!revisionColumnsActivated) {
          log.debug("Revision columns not found.");
          return data;
      }


      // Detaching the class-level property descriptions takes these columns out of the view's
      // column list.
      it = versionNodes.iterator();
      while(it.hasNext()) {
          Node node = (Node)it.next();
          node.detach();
      }
        
      // For each row, every revision property is removed and its datavalue is stored as an
      // attribute on the object; property REV_NO, for instance, becomes attribute datarevno.
      // mappingSaveValues and getColumnValue read these attributes back.
      Iterator objIterator = data.selectNodes("/data/object").iterator();
      while(objIterator.hasNext()) {
          Element objectElement = (Element)objIterator.next();
          
          it = revisionColumnMap.keySet().iterator();
          while(revisionColumnsActivated && it.hasNext()) {
              String columnName = (String)it.next();
              Element propertyElement = (Element)objectElement.selectSingleNode("property[@name='" + columnName + "']");
              if(propertyElement!=null) {
                  propertyElement.detach();
                  objectElement.addAttribute((String)revisionColumnMap.get(columnName), propertyElement.attributeValue("datavalue"));
              }
          }
          
      }
      return data;
  }


  /**
   * Adds the default column meta attributes to the ResultSetToXMLConverter.
   * @param conv the ResultSetToXMLConverter to add the attributes to
   */
  private void addDefaultMetaAttributes(final ResultSetToXMLConverter conv) throws SQLException{

      // Each column gets a datatype, a view position from 1 to 5, an editable flag, a label and a
      // width. MAPPING_CATEGORY is also hidden, and only TARGET_VALUE is editable, so existing
      // rows can change only their target value in the view.
      conv.addMetaAttribute("MAPPING_CATEGORY", "datatype", "STRING");
      conv.addMetaAttribute("MAPPING_CATEGORY", "viewcol", "1");
      conv.addMetaAttribute("MAPPING_CATEGORY", "vieweditable", "false");
      conv.addMetaAttribute("MAPPING_CATEGORY", "viewlabel", "Category");
      conv.addMetaAttribute("MAPPING_CATEGORY", "viewhidden", "true");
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

      // DAYTIME is the only DATE column here and is shown with the mask yyyy-MM-dd.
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

  /**
   * Converts the encoded PK values into a Map.
   *
   * @param objectElement The object element containing the PK's for a saved object.
   * @return Map A Map containing the primary key values.
   * @throws IOException
   * @throws ClassNotFoundException
   */
  private Map getKeyMap(Element objectElement) throws IOException, ClassNotFoundException, MessageException{
      
      // A TreeMap returns its keys sorted by column name, and the statement builders and the
      // binding loops in mappingSaveValues all walk the keys in that order.
      Map keyMap = new TreeMap();
      String tableName = objectElement.attributeValue("name");
      String id = objectElement.selectSingleNode("id").getText();
          
      // Decode id: the key is a map of column names to their text, and no other class is read
      if (keySet.size() > 1) {
          // The id text is Base64 that decodes to a Java-serialized object. Malformed Base64 makes
          // decode throw IllegalArgumentException, and a class rejected by the filter makes
          // readObject throw InvalidClassException, an IOException that mappingSaveValues rethrows
          // as MessageException.
          ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(java.util.Base64.getDecoder().decode(id)));
          in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.util.TreeMap;java.lang.String;!*"));
          Object pk = in.readObject();
          keyMap.putAll((Map)pk);
      } else if (keySet.size() == 1) {
          // With a single key column, the id text itself would be that column's value.
          keyMap.put(keySet.iterator().next(), id);
      } else {
          throw new MessageException("No primary key defined for table " + tableName);
      }
      
      return keyMap;
  }
  
  

  /**
   * Get the update statement for a value map.
   *
   * @param dataTypeMap The column names and datatypes for the value map.
   * @return String The update statement.
   * @throws MessageException
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private String getValueMapUpdateStatement(Map dataTypeMap, Element objectElement) throws MessageException, IOException, ClassNotFoundException {
      
      String tableName = objectElement.attributeValue("name");
      String id = objectElement.selectSingleNode("id").getText();
          
      log.debug("Table name: " + tableName + ", Id: " + id);

      // The key columns come from the decoded id, not from the static keySet, which this local
      // name shadows.
      Map keyMap = getKeyMap(objectElement);
      Set keySet = keyMap.keySet();
      

      // Create statement
      String sql = "update " + TABLE_NAME + " set ";
      boolean addSeparator = false;
      // The SET clause follows the object's property order and skips key columns.
      // mappingSaveValues binds values by walking the same properties in the same order, so the
      // two must see an identical property list. checkColumnName rejects any name not in the
      // datatype map before it is placed into the SQL text.
      Iterator propertyIterator = objectElement.selectNodes("property").iterator();
      while (propertyIterator.hasNext()) {
          Element propertyElement = (Element) propertyIterator.next();
          String columnName = propertyElement.attributeValue("name");
              
          // Check if we should update the column
          if (keySet.contains(columnName)) {
              continue;
          }
          checkColumnName(dataTypeMap, columnName);
          
          // Add comma between words
          if (addSeparator) {
              sql += ", ";
          } else {
              addSeparator = true;
          }
          
          // Check column type
          if ("DATE".equalsIgnoreCase((String)dataTypeMap.get(columnName))) {
              sql += columnName + " = " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
          } else {
              // Add statement part
              sql += columnName + " = ? ";
          }
      }

      // Add key part to statement
      sql += " where ";
      Iterator keyIt = keySet.iterator();
      addSeparator = false;
      while (keyIt.hasNext()) {
          // The WHERE clause lists the keys in the key map's sorted order, each checked against
          // the datatype map, and ends with the system-reference condition.
          String columnName = checkColumnName(dataTypeMap, (String) keyIt.next());
              
          // Add AND between conditions
          if (addSeparator) {
              sql += " AND ";
          } else {
              addSeparator = true;
          }
          
          // Check column type
          if ("DATE".equalsIgnoreCase((String)dataTypeMap.get(columnName))) {
              sql += columnName + " = " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
          } else {
              // Add statement part
              sql += columnName + " = ? ";
          }
      }
      		
	  // Add EC_SYSTEM_REF check
      sql += " AND EC_SYSTEM_REF = ? ";
      
      // Example: an object with properties MAPPING_CATEGORY, SOURCE_ID, SOURCE_VALUE, DAYTIME and
      // TARGET_VALUE, whose id holds the four key columns, gives SET TARGET_VALUE = ? and WHERE
      // DAYTIME = to_date(?, ...) AND MAPPING_CATEGORY = ? AND SOURCE_ID = ? AND SOURCE_VALUE = ?
      // AND EC_SYSTEM_REF = ?, provided DAYTIME is cached as DATE.
      return sql;
  }
  

  /**
   * Get the delete statement for a value map.
   *
   * @param objectElement The object element to delete.
   * @return String The delete statement.
   * @throws MessageException
   * @throws ClassNotFoundException
   * @throws IOException
   */
  private String getValueMapDeleteStatement(Element objectElement) throws MessageException, IOException, ClassNotFoundException {
      
      // Only the id matters here: the statement has no SET part, just the key conditions and the
      // system reference.
      String id = objectElement.selectSingleNode("id").getText();
          
      log.debug("Table name: " + TABLE_NAME + ", Id: " + id);

      Map keyMap = getKeyMap(objectElement);
      Set keySet = keyMap.keySet();
      

      // Create statement
      String sql = "delete from " + TABLE_NAME + " where ";
      boolean addSeparator = false;
      
      // Add key part to statement
      Iterator keyIt = keySet.iterator();
      addSeparator = false;
      // Same key conditions as the update statement, in the key map's sorted order, checked
      // against the static datatype map.
      while (keyIt.hasNext()) {
          String columnName = checkColumnName(dataTypeMap, (String) keyIt.next());
              
          // Add AND between conditions
          if (addSeparator) {
              sql += " AND ";
          } else {
              addSeparator = true;
          }
          
          // Check column type
          if ("DATE".equalsIgnoreCase((String)dataTypeMap.get(columnName))) {
              sql += columnName + " = " + "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
          } else {
              // Add statement part
              sql += columnName + " = ? ";
          }
      }
		
      // Add EC_SYSTEM_REF check
      sql += " AND EC_SYSTEM_REF = ? ";
      
      return sql;
  }
  
  
    /**
     * Get the Insert Statement for a Value Map.
     *
     * @return String The insert statement.
     * @throws ClassNotFoundException
     * @throws IOException
     */
    private String getValueMapInsertStatement() throws IOException, ClassNotFoundException {
      
        if (log.isDebugEnabled()) {
            log.debug("Table name: " + TABLE_NAME);
        }
      
        // Unlike update and delete, the insert lists every key of the datatype map in that
        // HashMap's iteration order. mappingSaveValues binds values by iterating the same key set,
        // which keeps placeholders and values aligned as long as the map does not change in
        // between.
        Set keySet = dataTypeMap.keySet();

        // Create statement
        String sql = "insert into " + TABLE_NAME + " (";
        boolean addSeparator = false;
        
		// Add columns (keys)
        Iterator keyIt = keySet.iterator();
        addSeparator = false;
        while (keyIt.hasNext()) {
			String columnName = (String) keyIt.next();        		
			// Add comma between words
			if (addSeparator) {
			  sql += ", ";
			} else {
			  addSeparator = true;
			}
			// Add statement part
			sql += columnName;			
        }
		// EC_SYSTEM_REF follows the mapped columns in the column list.
		sql += ", EC_SYSTEM_REF) VALUES (";

        // Add value part
        keyIt = keySet.iterator();
        addSeparator = false;
        while (keyIt.hasNext()) {
			 String columnName = (String) keyIt.next();	     
			 // Add comma between words
			 if (addSeparator) {
				  sql += ", ";
			 } else {
				  addSeparator = true;
			 }
			 // Check column type
			 if ("DATE".equalsIgnoreCase((String) dataTypeMap.get(columnName))) {
				  sql += "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";
			 } else {
			 	// Add statement part
		     	sql += "?";
			 }
        }
		// The system reference is written into the SQL text in quotes rather than bound, so the
		// number of placeholders equals the number of map entries. Example: with twelve cached
		// columns, the statement names thirteen columns but has twelve placeholders.
		sql += " ,'" + getSystemRef() + "')";

        log.debug("sql value mapping: " + sql);
        return sql;
    }    
  
  
  
  /**
   * Save mapping values.
   * @param data The data to be saved.
   */
  public void mappingSaveValues(final Document data) throws MessageException{
  
      Connection conn = null;
      PreparedStatement stmt = null;
      String updateStatement = null;
      String deleteStatement = null;
      String insertStatement = null;
  
      try {
          // One connection serves all three blocks, which run in a fixed order: modified objects,
          // then removed ones, then new ones.
          conn = ConnectionFactory.getMessageBrokerConnection();
  
          // An empty datatype map means getData has not yet filled it, and no statement can be
          // built without it.
          if (dataTypeMap.size() == 0) {
              throw new MessageException("No columns found in dataset.");
          }
          
          
          
          // ***** Modified objects *****
          Iterator it = data.selectNodes("/data/object[@status='modify']").iterator();
          
          // Get 1 table at a time (assumes that all records to update are from the same table)
          if (it.hasNext()) {
              // The first modified object sets the pattern. Its property list and decoded key
              // columns shape the one update statement reused for every other modified object, so
              // all of them must have the same properties in the same order.
              Element objectElement = (Element)it.next();
              
              String tableName = objectElement.attributeValue("name");
              String id = objectElement.selectSingleNode("id").getText();
          
              if (log.isDebugEnabled()) {
                  log.debug("Table name: " + tableName + ", Id: " + id);
              }          
          
              // With revision columns in use, a LAST_UPDATED_BY property holding the session user
              // id is appended to the object, so it comes last among the SET columns and the bound
              // values; its datatype is taken from the cached map.
              if(revisionColumnsActivated) {
                  elementAddProperty(objectElement, "LAST_UPDATED_BY", ECSessionContext.getUserId(), (String)dataTypeMap.get("LAST_UPDATED_BY"));
              }
              
              Map keyMap = getKeyMap(objectElement);
              Set keySet = keyMap.keySet();
              
              if (keySet.size() == 0) {
                  throw new MessageException("No primary key defined for table " + tableName + ".");
              }
              
              if (updateStatement == null) {
                  // Create statement
                  updateStatement = getValueMapUpdateStatement(dataTypeMap, objectElement);
                  if (log.isDebugEnabled()) {
                      log.debug("UPDATE SQL: " + updateStatement);
                  }
                  stmt = conn.prepareStatement(updateStatement);
              }
          
              // Non-key properties are bound first, in document order, matching the SET
              // placeholders; every value is bound as a string. Example: the five data properties
              // plus the added LAST_UPDATED_BY bind TARGET_VALUE at 1, LAST_UPDATED_BY at 2, the
              // four keys at 3 to 6 and the system reference at 7.
              int columnNo = 1;
              Iterator propertyIterator = objectElement.selectNodes("property").iterator();
              while (propertyIterator.hasNext()) {
                  Element propertyElement = (Element) propertyIterator.next();
                  String columnName = propertyElement.attributeValue("name");
                  String columnValue = propertyElement.attributeValue("datavalue");
                  
                  // Check if we should update the column
                  if (keySet.contains(columnName)) {
                      continue;
                  }

                  if (log.isDebugEnabled()) {
                      log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
                  }
                  stmt.setString(columnNo, columnValue);
                  columnNo++;
              }
              if (columnNo == 0) {
                  throw new MessageException("No columns to updated for table " + tableName + ".");
              }
          
              // Add key part.
              Iterator keyIt = keySet.iterator();
              // Key values are read from the object's own property elements, not from the decoded
              // id, and are bound in the key map's sorted order. A key column without a matching
              // property makes selectSingleNode return null, and the call then fails.
              while (keyIt.hasNext()) {
                  String columnName = (String) keyIt.next();
                  String columnValue = objectElement.selectSingleNode("property[@name='" + columnName + "']/@datavalue").getText();
                                
                  if (log.isDebugEnabled()) {
                      log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
                  }
                  stmt.setString(columnNo, columnValue);
                  columnNo++;
              }

              // Add EC_SYSTEM_REF
              stmt.setString(columnNo, getSystemRef());

              // Execute statement
              stmt.executeUpdate();
              
              // Execute the rest of the same type
              while (it.hasNext()) {
                  // Later objects reuse the first object's key set and prepared statement. The
                  // system-reference parameter is not bound again, because JDBC keeps a
                  // parameter's value across executions until it is reset or cleared.
                  objectElement = (Element)it.next();
    
                  if(revisionColumnsActivated) {
                      elementAddProperty(objectElement, "LAST_UPDATED_BY", ECSessionContext.getUserId(), (String)dataTypeMap.get("LAST_UPDATED_BY"));
                  }
                  
                  columnNo = 1;
                  propertyIterator = objectElement.selectNodes("property").iterator();
                  while (propertyIterator.hasNext()) {
                      Element propertyElement = (Element) propertyIterator.next();
                      String columnName = propertyElement.attributeValue("name");
                      String columnValue = propertyElement.attributeValue("datavalue");
                      
                      // Check if we should update the column
                      if (keySet.contains(columnName)) {
                          continue;
                      }
    
                      if (log.isDebugEnabled()) {
                          log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
                      }
                      stmt.setString(columnNo, columnValue);
                      columnNo++;
                  }
            
                  // Add key part.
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
    
                  // Execute statement
                  stmt.executeUpdate();
              }
          
              // Close statement
              stmt.close();
              // Clearing the variable after closing lets it take the next block's statement, and
              // the finally block receives null once every block has closed its own statement.
              stmt = null;
          }
          
          
          // ***** Deleted objects *****
          it = data.selectNodes("/data/object[@status='remove']").iterator();
          
          // Get 1 table at a time (assumes that all records to update are from the same table)
          if (it.hasNext()) {
              // Removed objects follow the same pattern: the delete statement is built from the
              // first object's decoded keys and reused for the rest.
              Element objectElement = (Element)it.next();
              
              String tableName = objectElement.attributeValue("name");
              String id = objectElement.selectSingleNode("id").getText();
          
              if (log.isDebugEnabled()) {
                  log.debug("Table name: " + tableName + ", Id: " + id);
              }          
          
              Map keyMap = getKeyMap(objectElement);
              Set keySet = keyMap.keySet();
              
              if (deleteStatement == null) {
                  // Create statement
                  deleteStatement = getValueMapDeleteStatement(objectElement);
                  if (log.isDebugEnabled()) {
                      log.debug("DELETE SQL: " + deleteStatement);
                  }
                  stmt = conn.prepareStatement(deleteStatement);
              }
          
              // Only the key values and the system reference are bound; other properties of a
              // removed object are ignored.
              int columnNo = 1;
          
              // Add key part.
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

              // Add EC_SYSTEM_REF
              stmt.setString(columnNo, getSystemRef());

              // Execute statement
              stmt.executeUpdate();
              
              // Execute the rest of the same type
              while (it.hasNext()) {
                  objectElement = (Element)it.next();
      
                  columnNo = 1;
            
                  // Add key part.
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
    
                  // Execute statement
                  stmt.executeUpdate();
              }
          
              // Close statement
              stmt.close();
              stmt = null;
          }


          
          // ***** New objects *****
          it = data.selectNodes("/data/object[@status='create']").iterator();
  
          
          // Get 1 table at a time (assumes that all records to update are from the same table)
          if (it.hasNext()) {
              Element objectElement = (Element)it.next();
              
              String tableName = objectElement.attributeValue("name");
              String id = objectElement.selectSingleNode("id").getText();
          
              if (log.isDebugEnabled()) {
                  log.debug("Table name: " + tableName + ", Id: " + id);
              }          
              
              // With revision columns in use, the session user id is stored in the datacreatedby
              // attribute, where getColumnValue looks up CREATED_BY. Revision attributes absent
              // from a new record come back as null from attributeValue.
              if(revisionColumnsActivated) {
                  objectElement.addAttribute((String)revisionColumnMap.get("CREATED_BY"), ECSessionContext.getUserId());
              }
          
              if (insertStatement == null) {
                  // Create statement
                  insertStatement = getValueMapInsertStatement();
                  if (log.isDebugEnabled()) {
                      log.debug("INSERT SQL: " + insertStatement);
                  }
                  stmt = conn.prepareStatement(insertStatement);
              }
          
              // Values are bound in the same key-set iteration the insert statement was built
              // from, so parameter n matches the n-th listed column.
              Set keySet = dataTypeMap.keySet();
              int columnNo = 1;
              Iterator keyIt = keySet.iterator();
              while (keyIt.hasNext()) {
                  String columnName = (String) keyIt.next();

                  String columnValue = getColumnValue(objectElement, columnName);
                  
                  if (log.isDebugEnabled()) {
                      log.debug("Column Name: " + columnName);
                      log.debug("setString(" + columnNo + ", '" + columnValue + "') - " + columnName);
                  }
                  stmt.setString(columnNo, columnValue);
                  columnNo++;
              }

              // Execute statement
              stmt.executeUpdate();
              
              // Execute the rest of the same type
              while (it.hasNext()) {
                  objectElement = (Element)it.next();

                  if(revisionColumnsActivated) {
                      objectElement.addAttribute((String)revisionColumnMap.get("CREATED_BY"), ECSessionContext.getUserId());
                  }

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
    
                  // Execute statement
                  stmt.executeUpdate();
              }
          
              // Close statement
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
   * This method will get the value from the property element if it is not a revison column, otherwise
   * it gets the value from the object element using the attribute name mapped to the property name ("data"-something).
   * @param objectElement - the object element to get values from.
   * @param propertyName - name of the property corresponding to the value wanted.
   * @return the value from the propertyElement or the objectElement corresponding to the property( column).
   */
  private String getColumnValue(Element objectElement, String propertyName) {
      String value = null;
      // A revision column is read from the object attribute named in revisionColumnMap, e.g.
      // CREATED_BY from datacreatedby. Any other column is read from its property's datavalue;
      // that property must exist, or getText is called on null.
      if(revisionColumnMap.keySet().contains(propertyName)) {
          value = objectElement.attributeValue((String)revisionColumnMap.get(propertyName));
      } else {
          value = objectElement.selectSingleNode("property[@name='" + propertyName + "']/@datavalue").getText();
      }
      return value;
  }

  /**
   * This method adds a property element to an xml element.
   * @param element - the element to add a property element to.
   * @param name - name of the property.
   * @param value - value of the property.
   * @param type - datatype of the property.
   */
  private void elementAddProperty(Element element, String name, String value, String type) {
      // The new property is appended after the element's existing children, with the same name,
      // datavalue and datatype attributes the save loops read, so a loop over property elements
      // meets it last.
      Element newElement = element.addElement("property");
      newElement.addAttribute("name", name);
      newElement.addAttribute("datavalue", value);
      newElement.addAttribute("datatype", type);
  }

  /**
   * Returns the column name if it is a known column of the value mapping table.
   * @param columns - the known column names and datatypes.
   * @param columnName - the column name to look up.
   * @return the column name.
   */
  private String checkColumnName(Map columns, String columnName) throws MessageException {
      // Column names taken from the document go into SQL text, so only names present in the cached
      // datatype map pass; a null or unknown name throws MessageException naming the table.
      // Returning the name lets a caller check and use it in one expression.
      if (columnName == null || !columns.containsKey(columnName)) {
          throw new MessageException("Unknown column " + columnName + " for table " + TABLE_NAME + ".");
      }
      return columnName;
  }

  
  /**
   * Get system reference.
   *
   * @return String The system reference.
   */
  private String getSystemRef() {
      // Reads the EC_SYSTEM_REF setting from CustomiseMgr's view. On a NamingException or
      // FinderException the error is logged and the initial value is kept. The result is trimmed,
      // since it is bound into queries and also written into the insert text.
      String ref = "";
      try {
          ref = CustomiseMgr
                  .getCustomiseView()
                  .getProperty("/com/ec/frmw/mhm/EC_SYSTEM_REF")
                  .getValueString();
      } catch (NamingException e) {
          log.error("get System Reference error: " + e.toString());		
      } catch (FinderException e) {
          log.error("get System Reference error: " + e.toString());
      }
      return ref.trim();
  }

}
