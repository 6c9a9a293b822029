package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.outbound.AbstractMessageGenerator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Sample for implementing your own MessageGenerationAction. The generator below only logs
 * the unit conversions, the distribution sets and the entries of the message property map
 * and the context map.
 */
public class TestMessageGenerationAction extends AbstractMessageGenerator {

	/**
	 * Both maps are handed to the superclass and read back through getContextMap and
	 * getMessagePropertyMap.
	 */
	public TestMessageGenerationAction(HashMap<String, String> contextMap,
			HashMap<String, String> messagePropertyMap) {
		super(contextMap, messagePropertyMap);
	}

	/**
     * Implement your own generator to create the messages.
     * Steps below show how to 
     * 1) get e.g unit conversion 
     * 2) get the distribution sets
     * 3) then get the parameters and use them.
	 * 
	 */
    @Override
    public void generate(Connection conn) throws MessageException {
    	List unitConversions = null;
    	List<String> distributionSetList = new ArrayList<String>();

    	try {
    		unitConversions = getUnitConversion(conn);
    		/**Get unit conversion info*/
    		Iterator<HashMap> it = unitConversions.iterator();
    		while (it.hasNext()) {
        		HashMap unitConversion = it.next();
        		getLog().debug("Unit Conversion Info: ");
        		getLog().debug("UNIT_CATEGORY: " 
    				+ unitConversion.get("UNIT_CATEGORY"));
        		getLog().debug("DEFAULT_UNIT: " 
    				+ unitConversion.get("DEFAULT_UNIT"));
        		getLog().debug("DECIMALS: " 
    				+ unitConversion.get("DECIMALS"));
    		}

    		/**Get distribution set info*/
    		distributionSetList = getDistributionSet(conn);
    		for (String distributionSet : distributionSetList) {
    			getLog().debug("Distribution Set:" + distributionSet);
    		}

    		/*Use the methods to get params and do something*/
    		getLog().debug("Properties in messagePropertyMap: ");

    		Iterator iterator = getMessagePropertyMap().keySet().iterator();  
    		while (iterator.hasNext()) {  
    		   String key = iterator.next().toString();  
    		   // Values are cast to String, so a non-String value in the map throws
    		   // ClassCastException here.
    		   String value = getMessagePropertyMap().get(key);  
    		   getLog().debug(key + " is " + value);
    		}  

    		getLog().debug("Properties in contextMap: ");
    		iterator = getContextMap().keySet().iterator();  
    		while (iterator.hasNext()) {  
    		   String key = iterator.next().toString();  
    		   String value = getContextMap().get(key);  
    		   getLog().debug(key + " is " + value);
    		}  
    	}catch (SQLException e) {
    		throw new MessageException("Sql exception " + e.getMessage() , e);
    	}
    

    }
}
