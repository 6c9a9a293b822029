/*
 * Generates outbound messages for each object in the submitted XML document, picking a generator
 * class per message type from the database and building it by reflection. init resolves the action
 * arguments into contextMap. execute adds the session user to that map and passes the same map
 * instance to every generator, together with that object's own property map. For each
 * /data/object, execute reads the property elements and takes MESSAGE_TYPE and DAYTIME from
 * contextMap when present, otherwise from the properties. It then asks getGeneratorJobClass for
 * the class name and calls generate. Per-object failures are appended to the response text and
 * skipped, and the final status and a per-type success summary follow the loop.
 */
package com.ec.frmw.mhm.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.BusinessActionConfig;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.outbound.AbstractMessageGenerator;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class MessagesGenerationAction extends AbstractBusinessAction
{
	/**
	 * Holds the action arguments resolved in init. execute adds USER_ID to it and hands this same
	 * map to every generator, and its MESSAGE_TYPE and DAYTIME entries override the per-object
	 * properties.
	 */
	private Map<String, String> contextMap = new LinkedHashMap<String, String>();

	@Override
	public void init( UserEvent userEvent ) throws UnableToMakeBusinessAction 
	{
		super.init( userEvent );

		// resolve args
		for ( Iterator iter = this.userEvent.getAction().getBusinessActionClassConfigs().iterator(); iter.hasNext(); )
		{
			BusinessActionConfig baConfig = (BusinessActionConfig)iter.next();
			// Each config replaces the map rather than merging into it, so with several configs
			// only the last one's resolved arguments remain. With none, the empty map from the
			// field initializer is kept.
			contextMap = baConfig.resolveArgs( userEvent );
		}
	}
	
	/**
	 * Looks up the generator class name by calling the database function for the
	 * message_definition row whose object_code matches messageType. daytime must follow the
	 * pattern year-month-day, a literal T, then 24-hour time, or the query fails. Only the first
	 * row is read. No row, a null column or any SQLException (logged, not thrown) yields null,
	 * which execute reports as a missing generate job. The caller owns conn; only the statement
	 * and result set are closed here.
	 */
	private String getGeneratorJobClass(String messageType, String daytime, Connection conn){
		String generatorJobClass = null;
		String getGenerateJobSql = "select TRIM(EC_MESSAGE_DEF_VERSION.generate_job(d.object_id, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), '<=')) as GENERATE_JOB from message_definition d where d.object_code = ?";

        PreparedStatement st = null;
        ResultSet rs = null;
        
        try
        {
        	st = conn.prepareStatement( getGenerateJobSql );
        	st.setString(1, daytime);
        	st.setString(2, messageType);
			rs = st.executeQuery();
			if ( rs.next() )
			{
				generatorJobClass = rs.getString("GENERATE_JOB");				
			}
		}
        catch ( SQLException e )
        {
            log.error( "Got an exception: " +e.getMessage(), e );
        } 
        finally
        {
            ConnectionFactory.cleanUp( st, rs );
        }

		return generatorJobClass;
	}
	
	public Object execute(Connection conn) throws BusinessActionExecuteException 
	{
		UserEventResponse response = new UserEventResponse();
		// Marks a connection opened here, so the finally block closes only that one and never a
		// caller's connection.
		boolean localConn = false;
		
		try {
			// Starts empty because each failure line and the summary are appended with getText()
			// plus the new text.
			response.setText("");
			if ( conn == null || conn.isClosed() )
			{
				conn = ConnectionFactory.getConnection();
				localConn = true;
			}
			
			log.debug("The Generate button is pressed");
			
			Document doc = userEvent.getDocument();
			log.debug("User Event as doc : " + doc.asXML());
			
			// Because contextMap is shared, every generator created below sees the session user
			// under USER_ID.
			contextMap.put("USER_ID", ECSessionContext.getUserId());
			List objectList = doc.selectNodes("/data/object");
			Iterator it = objectList.iterator();
			int numOfGeneratedMsg = 0;
			// Counts successful generations per MESSAGE_TYPE for the summary lines. As a HashMap,
			// it gives those lines no fixed order.
			Map<String, Integer> messageMap = new HashMap<String, Integer>();
			while (it.hasNext())
			{
				String generatorJobClass = null; 
				Map<String, String> propertyMap = new HashMap<String, String>();
				Element messageObject = (Element) it.next();
				List messageProperties = messageObject.selectNodes("property");
				Iterator iterator = messageProperties.iterator();
				while (iterator.hasNext())
				{
					Element property = (Element) iterator.next();
					String propertyName = property.attributeValue("name");
					String propertyValue = property.attributeValue("datavalue");
					// If a property name repeats, the last datavalue seen wins.
					propertyMap.put( propertyName , propertyValue );
				}
				
				String messageTo = "";
				// Used only to label response lines: TO_PARAM X gives " to X", and a missing or
				// empty value leaves the label blank.
				String toParam = propertyMap.get("TO_PARAM");
				if (toParam != null && !toParam.isEmpty()){
					messageTo = " to " + toParam;
				}
				
				// An object with no property elements is reported as empty and not generated. It
				// still counts in objectList.size(), so it lowers the final status.
				if (!propertyMap.isEmpty()){
		
					String messageType = contextMap.get("MESSAGE_TYPE");
					if (messageType == null)
					{
						messageType = propertyMap.get("MESSAGE_TYPE");
					}
					else
					{
						// Writing the context value back makes the generator and the per-type
						// count see the same type that the lookup used.
						propertyMap.put("MESSAGE_TYPE", messageType);
					}
					
					String daytime = contextMap.get("DAYTIME");
					if (daytime == null)
					{
						daytime = propertyMap.get("DAYTIME");
					}
					else
					{
						propertyMap.put("DAYTIME", daytime);
					}
					
					generatorJobClass = getGeneratorJobClass(messageType, daytime, conn);
					if ((generatorJobClass == null) || (generatorJobClass.trim().length() == 0)){
						log.info("The message " + messageType + " is missing generate job. Please check the configuration for this message type." );
						response.setText(response.getText() + " Message generation failed : " + messageType + messageTo + " is missing generate job. \n");
						// continue skips only this object. It stays uncounted, so the final status
						// can no longer be 0.
						continue;
					}			
					propertyMap.put("GENERATE_JOB", generatorJobClass);
					
					try {
						Class classDefinition;
						
						classDefinition = Class.forName(generatorJobClass);
						Constructor ct = null;
						Class[] constructorTypes = new Class[2];
						constructorTypes[0] = HashMap.class;
						constructorTypes[1] = HashMap.class;
						Object[] constructorArgList = new Object[2];
						constructorArgList[0] = contextMap;
						constructorArgList[1] = propertyMap;
						// getConstructor needs a public constructor declared exactly as (HashMap,
						// HashMap). contextMap is a LinkedHashMap, which newInstance accepts
						// because it extends HashMap.
						ct = classDefinition.getConstructor( constructorTypes );
						// A class that is not an AbstractMessageGenerator fails this cast with
						// ClassCastException. No catch below handles that, so it leaves execute.
						AbstractMessageGenerator generator = (AbstractMessageGenerator)ct.newInstance(constructorArgList);
							
						generator.generate(conn);
						// Counted only after generate returns without throwing.
						numOfGeneratedMsg++;
						if (!messageMap.containsKey(propertyMap.get("MESSAGE_TYPE"))){
							messageMap.put(propertyMap.get("MESSAGE_TYPE"), 1);
						} else {
							Integer count = messageMap.get(propertyMap.get("MESSAGE_TYPE"));
							count++;
							messageMap.put(propertyMap.get("MESSAGE_TYPE"), count);
						}
						
					} catch (ClassNotFoundException e) {
						// Each failure is appended as its own line naming the type and recipient,
						// and the loop goes on with the next object.
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (SecurityException e) {
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (NoSuchMethodException e) {
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (IllegalArgumentException e) {
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (InstantiationException e) {
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (IllegalAccessException e) {
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (InvocationTargetException e) {
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} catch (MessageException e) {
						log.error( "Got an exception: " +e.getMessage(), e );
						response.setText(response.getText() + " Message generation of " + propertyMap.get("MESSAGE_TYPE") + messageTo + " failed : " + e.getMessage() + " \n");
						continue;
					} 
				}
				else
				{
					log.info("Message information is empty");
					response.setText(response.getText() + " Message information is empty.\n");
				}
			}
			
			log.debug(numOfGeneratedMsg + " of " + objectList.size() + " messages has been generated");
			
			// Status from the counts: 0 when every object was generated, 1 when some were (for
			// example 2 of 3) or the list was empty, and 2 when objects existed but none was
			// generated.
			if (objectList.size() != 0){
				if (numOfGeneratedMsg == objectList.size()){
					response.setStatusCode(0);
				} else if (numOfGeneratedMsg != 0){
					response.setStatusCode(1);
				} else {
					response.setStatusCode(2);
				}
			} else {
				response.setStatusCode(1);
			}
			
			// The summary goes after any failure lines, for example "2 of 3 messages have been
			// successfully generated.", followed by one line per type from messageMap.
			response.setText(response.getText() + numOfGeneratedMsg + " of " + objectList.size() + " messages have been successfully generated. \n");
			
			for (String key:messageMap.keySet())
			{
				Integer value = messageMap.get(key);
				response.setText(response.getText() + "Successfully generated " + value + " messages with message type = " + key + " \n");
			}
		}
        catch ( NamingException e )
        {
            // These failures abort the remaining objects and set status 2. They also replace all
            // accumulated text with the exception message, with CR and LF turned into spaces.
            log.error( "Got an exception: " +e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( EJBException e )
        {
            log.error( "Got an exception: " +e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        } 
        catch (SQLException e) {
			log.error( "Got an exception: " +e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        finally
        {
            // Runs on success and on any exception, including those not caught above.
            if ( localConn ) ConnectionFactory.cleanUp( conn );
        }

		return response;
	}

}
