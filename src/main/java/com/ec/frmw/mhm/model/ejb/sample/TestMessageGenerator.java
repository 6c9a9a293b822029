/*
 * Works as an outbound message generator. It logs the unit conversions, the distribution sets and
 * both parameter maps, then builds and sends one test message. generate pulls the message type,
 * date and distribution number from the property map and the remark from the context map, and
 * hands them to generateStandardMessage. That method resolves the message definition id through
 * ECObjectEJB and fills the header with a period from the given date to the value
 * DateHelper.getTomorrow gives. It sets an XML body holding the remark, loads the distribution
 * parameters and format code from MESSAGE_DISTRIBUTION and MESSAGE_DISTR_PARAM, and sends the
 * message through the MessageDistribution bean. Failures come back to generate as
 * BusinessActionExecuteException and leave it as MessageException.
 */
package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.inbound.MessageLoadException;
import com.ec.frmw.mhm.model.ejb.outbound.AbstractMessageGenerator;
import com.ec.frmw.mhm.model.ejb.outbound.DistributionListException;
import com.ec.frmw.mhm.model.ejb.outbound.MalformedMessageException;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.MessageHeader;
import com.ec.frmw.mhm.model.ejb.util.ECObjectEJB;
import com.ec.frmw.mhm.model.ejb.util.ECObjectEntityPK;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Sample for implementing your own MessageGenerationAction. 
 * The generator logs the unit conversions, distribution sets and parameters, and then
 * generates and sends a standard test message.
 */
public class TestMessageGenerator extends AbstractMessageGenerator {

    /**
     * Both maps go to AbstractMessageGenerator. generate later reads them back through
     * getMessagePropertyMap and getContextMap.
     */
    public TestMessageGenerator(HashMap<String, String> contextMap,
            HashMap<String, String> messagePropertyMap) {
        super(contextMap, messagePropertyMap);

    }

    /**
     * Implement your own generator to create the messages. Steps below show how
     * to 
     * 1) get e.g unit conversion 
     * 2) get the distribution sets
     * 3) then get the parameters and use them.
     * 
     * @param conn jdbc connection
     * @throws MessageException
     */
    @Override
    public void generate(Connection conn) throws MessageException {
        List<HashMap<String, String>> unitConversions = null;
        List<String> distributionSetList = new ArrayList<String>();
        try {
            // Each entry is a map read by the keys UNIT_CATEGORY, DEFAULT_UNIT and DECIMALS. A
            // missing key logs as "null".
            unitConversions = getUnitConversion(conn);
            /**Get unit conversion info*/
            Iterator<HashMap<String, String>> it = unitConversions.iterator();
            while (it.hasNext()) {
                HashMap<String, String> unitConversion = it.next();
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

            /** Get params and do something*/
            getLog().debug("Properties in messagePropertyMap: ");

            //Properties in messagePropertyMap
            Iterator<String> iterator = getMessagePropertyMap().keySet().iterator();
            // Iteration order follows the map's key set, so the debug lines are not in any fixed
            // order.
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = getMessagePropertyMap().get(key);
                getLog().debug(key + " is " + value);
            }

            //Properties in contextMap
            getLog().debug("Properties in contextMap: ");
            iterator = getContextMap().keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = getContextMap().get(key);
                getLog().debug(key + " is " + value);
            }

            // Generate and send a standard message
            String msgType = this.getMessagePropertyMap().get("MESSAGE_TYPE");
            // A missing key yields null, which is passed on unchanged. With a null DAYTIME, for
            // example, the definition lookup and header dates receive null.
            String msgDate = this.getMessagePropertyMap().get("DAYTIME");
            String msgDistrSetNo = this.getMessagePropertyMap().get("MESSAGE_DISTRIBUTION_NO");

            String msgRemark = this.getContextMap().get("REMARK");
            String userId = this.getContextMap().get("USER_ID");

            // Any of the checked failures inside generateStandardMessage reaches this point as
            // BusinessActionExecuteException.
            this.generateStandardMessage(conn, msgType, msgDate,
                msgDistrSetNo, msgRemark, userId);
        }
        catch (SQLException e) {
            getLog().error("Got an exception: " + e.getMessage(), e);
            // Keeps the SQLException as the cause so the original stack trace stays in the
            // MessageException.
            throw new MessageException("Sql exception: " + e.getMessage(), e);
        }
        catch (BusinessActionExecuteException e) {
            // Wraps the failure message from generateStandardMessage, which already names the
            // type, date and distribution number.
            getLog().error("Got an exception: " + e.getMessage(), e);
            throw new MessageException("Generate message error: " + e.getMessage(), e);
        }
    }


    /**
     * generateStandardMessage
     * @param conn connection to use; a new one is opened if it is null or closed
     * @param msgType message definition code
     * @param msgDate message date
     * @param msgDistrSetNo distribution set no
     * @param msgRemark message remark to pass in the message xml body
     * @param userId user id (not used)
     * @throws BusinessActionExecuteException
     */
	private void generateStandardMessage(Connection conn, String msgType, String msgDate, String msgDistrSetNo, String msgRemark, String userId) throws BusinessActionExecuteException {
		// Set only when this method opens its own connection, so the finally closes that
		// connection and never the caller's.
		boolean localConn = false;
		InitialContext init = null;
		
		  if (getLog().isDebugEnabled()) {
		    //debug just for example
		    getLog().debug("Parameters:");
		    getLog().debug("msgType: " + msgType);
		    getLog().debug("msgDate: " + msgDate);
		    getLog().debug("msgDistrSetNo: " + msgDistrSetNo);
		    getLog().debug("msgRemark: " + msgRemark);
		  }

		  try {
		    // A null or closed connection is replaced from ConnectionFactory. Calling isClosed can
		    // itself throw SQLException, which the catch below reports.
		    if ((conn == null) || (conn.isClosed())) {
		      conn = ConnectionFactory.getConnection();
		      localConn = true;
		    }

		    /* Create a message to be sent */
		    Message msg = new Message();
		    // One InitialContext serves both bean lookups and is closed in the finally block.
		    init = new InitialContext();
		    ECObjectEJB ecObjectEjb = (ECObjectEJB) init.lookup(ECObjectEJB.JNDI_APP_NAME);
		    
		    // Look up the id of the message definition
		    String msgTypeId = null;
            // Only the first key found is used. If the collection is empty, msgTypeId stays null
            // and the message is given a null type id.
            Collection<ECObjectEntityPK> objectKeys = ecObjectEjb.findByObjectCode("MESSAGE_DEFINITION", msgType, msgDate); 
            if (objectKeys.iterator().hasNext()) {
            	ECObjectEntityPK objectKey = objectKeys.iterator().next();
            	msgTypeId = objectKey.getObjectID();
            }
		    msg.setTypeId(msgTypeId);
		    msg.setMessageDistributionNo(msgDistrSetNo);

		    MessageHeader mheader = msg.getHeader();
		    mheader.setPeriodFromDate(msgDate);
		    // The period runs from msgDate to the value DateHelper.getTomorrow derives from it.
		    // Its ParseException is caught below.
		    mheader.setPeriodToDate(DateHelper.getTomorrow(msgDate));
		    mheader.setSubject("Test at "+DateHelper.SystemNow());

		    if (getLog().isDebugEnabled()) {
		      //debug just for example
		      getLog().debug("Msg/Header Info:");
		      getLog().debug("msgTypeId: " + msg.getTypeId());
		      getLog().debug("msgDistrSetNo: " + msgDistrSetNo);
		      getLog().debug("msgPeriodFromDate: " + mheader.getPeriodFromDate()
		                     + ", msgPeriodToDate: " + mheader.getPeriodToDate());
		      getLog().debug("msgSubject: " + mheader.getSubject());
		      getLog().debug("msgReplyOnReference: " + msg.getReplyOnReference());
		    }
		    
		    // add the remark to the message body
		    Document msgDoc = DocumentHelper.createDocument();
		    // Example: remark "check" gives the root element <Body>Remark: check</Body>, and a
		    // null remark gives the text "Remark: null".
		    msgDoc.addElement("Body").addText("Remark: " + msgRemark);
		    msg.setBody(msgDoc.getRootElement());
		    
		    MessageDistribution messageDistribution = (MessageDistribution) init.lookup(MessageDistribution.JNDI_APP_NAME);
		    Map<String, String> params = new HashMap<String, String>();
		    String distrFormatCode = null;
		    PreparedStatement st = null;
		    ResultSet rs = null;
		    // One row per parameter of the distribution set. With no rows, params stays empty and
		    // distrFormatCode stays null.
		    String sql = "SELECT MDP.PARAMETER_NAME, MDP.PARAMETER_VALUE, MD.FORMAT_CODE "
		      + "FROM MESSAGE_DISTRIBUTION MD, MESSAGE_DISTR_PARAM MDP "
		      + "WHERE MD.MESSAGE_DISTRIBUTION_NO = MDP.MESSAGE_DISTRIBUTION_NO AND MD.MESSAGE_DISTRIBUTION_NO = ? ";
		    try {
		      st = conn.prepareStatement(sql);
		      st.setString(1, msgDistrSetNo);
		      rs = st.executeQuery();
		      while (rs.next()) {
		        // Each row overwrites distrFormatCode, so the value from the last row read is
		        // kept.
		        distrFormatCode = rs.getString("FORMAT_CODE");
		        params.put(rs.getString("PARAMETER_NAME"), rs.getString("PARAMETER_VALUE"));
		      }
		    } catch (SQLException e1) {
		      // The SQLException is rethrown as MessageLoadException, which the outer catch turns
		      // into BusinessActionExecuteException with the same message prefix as the other
		      // failures.
		      throw new MessageLoadException("Error getting parameters from MESSAGE_DISTRIBUTION, "
		                                     + "MESSAGE_DISTR_PARAM tables for message type: "
		                                     + msgType + ", distr.set no: " + msgDistrSetNo + ": "
		                                     + e1.getMessage());
		    } finally {
		      ConnectionFactory.cleanUp(st, rs);
		    }
		    // The parameters collected above and the resolved type id are passed to the
		    // distribution bean, which may throw DistributionListException.
		    messageDistribution.addDistributionList(msg, params, msg.getTypeId());
		    // A null, empty or all-blank format code is ignored, so the message keeps whatever
		    // format it already had.
		    if ((distrFormatCode != null) && (distrFormatCode.trim().length() > 0)) {
		      msg.setFormatCode(distrFormatCode);
		    }
		    // Sends only after the distribution list and the optional format code are set.
		    messageDistribution.sendMessage(msg);

		  } catch (SQLException e) {
		    // Every catch below logs the cause and rethrows with the same text naming type, date
		    // and distribution number. Only the cause's message is kept, not the exception itself.
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } catch (NamingException e) {
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } catch (EJBException e) {
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } catch (DistributionListException e) {
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } catch (MalformedMessageException e) {
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } catch (MessageLoadException e) {
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } catch (ParseException | DocumentException e) {
		    // ParseException comes from the date handling and DocumentException from the dom4j
		    // body.
		    getLog().error("Got an exception: " + e.getMessage(), e);
		    throw new BusinessActionExecuteException("Unable to generate message for: " + msgType
		                                             + ", date: " + msgDate + ", distribution no: "
		                                             + msgDistrSetNo + ", error: " + e.getMessage());
		  } finally {
		    // The connection is closed only when this method opened it, so the caller's connection
		    // stays open.
		    if (localConn) {
		    	ConnectionFactory.cleanUp(conn);
		    }
		    // A failure while closing the context is only logged as a warning, so it does not
		    // replace an exception already thrown from the try block.
		    try {
		      if (init != null) {
		        init.close();
		      }
		    } catch (NamingException e) {
		      getLog().warn("Got an exception: " + e.getMessage(), e);
		    }
		  }
		
	}
}
