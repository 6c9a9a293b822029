/*
 * Base class for outbound message generators: a subclass is built with a context map and a message
 * property map and implements generate against a connection the caller supplies. The two protected
 * helpers read MESSAGE_DISTRIBUTION_NO from the property map and load the rows linked to it, so
 * that map must be set before either is called. Both close their statement and result set but
 * leave the connection open for the caller.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractMessageGenerator {
	
	private static final Logger log = Logger.getLogger(AbstractMessageGenerator.class);

	private HashMap<String, String> contextMap;
	private HashMap<String, String> messagePropertyMap;
	
	public HashMap<String, String> getContextMap() {
		return contextMap;
	}

	public void setContextMap(HashMap<String, String> contextMap) {
		this.contextMap = contextMap;
	}

	public HashMap<String, String> getMessagePropertyMap() {
		return messagePropertyMap;
	}

	public void setMessagePropertyMap(HashMap<String, String> messagePropertyMap) {
		this.messagePropertyMap = messagePropertyMap;
	}

	static public Logger getLog() {
		return log;
	}

	public AbstractMessageGenerator(HashMap<String, String> contextMap, HashMap<String, String> messagePropertyMap) {
		
		this.contextMap = contextMap;
		this.messagePropertyMap = messagePropertyMap;
	}

	/**
	 * Implementations build their message using conn and report failures as MessageException.
	 */
	public abstract void generate(Connection conn) throws MessageException;
	
	/**
	 * Retrieve the unit conversion maps for this message distribution no
	 */
	protected List getUnitConversion(Connection conn) throws SQLException {
			List<HashMap> unitConversions = new ArrayList<HashMap>();
			PreparedStatement st = null;
			ResultSet rs = null;
			// A missing key gives null here, and a null bound to the equality test matches no
			// rows, so the list comes back empty.
			String messageDistributionNo = messagePropertyMap.get("MESSAGE_DISTRIBUTION_NO"); 
			
			try {
					String getUnitConvSql = "select * from MSG_TYPE_UNIT_CONVERSION where message_distribution_no = ?  ";
					st = conn.prepareStatement(getUnitConvSql);
					st.setString(1, messageDistributionNo);
					rs = st.executeQuery();

					while(rs.next()) {
						HashMap<String, String> unitConversion = new HashMap<String, String>();
						unitConversion.put("UNIT_CATEGORY", rs.getString("UNIT_CATEGORY"));
						unitConversion.put("DEFAULT_UNIT", rs.getString("DEFAULT_UNIT"));
						unitConversion.put("DECIMALS", rs.getString("DECIMALS"));
						// Each row needs a non-null START_DATE, which is stored as its yyyy-mm-dd
						// text; a null date makes toString throw NullPointerException and ends the
						// whole call.
						unitConversion.put("START_DATE", rs.getDate("START_DATE").toString());
						unitConversions.add(unitConversion);
					}
				} finally {
					ConnectionFactory.cleanUp(st, rs);
				}
						return unitConversions;
	}	
	
	/**
	 * Retrieve the DistributionSetList for this message distribution no
	 */
	protected List getDistributionSet(Connection conn ) throws SQLException {
		// Collect all DISTRIBUTION_SET_CODEs for this message distribution no
			List distributionSetList = new ArrayList();
			PreparedStatement st = null;
			ResultSet rs = null;
			String messageDistributionNo = messagePropertyMap.get("MESSAGE_DISTRIBUTION_NO"); 
			try {
				// Every matching row adds its DISTRIBUTION_SET_CODE in the order the database
				// returns them, since the query has no ORDER BY; duplicates and nulls are kept as
				// stored.
				String getDistributionSetSql = "select * from MESSAGE_DISTR_CONN where message_distribution_no = ?";
				st = conn.prepareStatement(getDistributionSetSql);
				st.setString(1, messageDistributionNo);
				rs = st.executeQuery();

				while(rs.next()) {
					distributionSetList.add(rs.getString("DISTRIBUTION_SET_CODE"));
					log.debug("Distribution Set Code is " + rs.getString("DISTRIBUTION_SET_CODE"));
				}
			} finally {
				ConnectionFactory.cleanUp(st, rs);
			}
			
				return distributionSetList;
			}
}
