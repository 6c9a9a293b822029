/*
 * Sends a free-text message built from the current screen. The subject comes from
 * RetrieveArgs.nav.SUBJECT, the message type from RetrieveArgs.nav.MESSAGE_TYPE, and the body from
 * the TEMPLATE property of the event document. The message is stamped with the current time as its
 * period start and given a distribution list through the MessageDistribution bean, looked up by
 * JNDI. It is then sent through the same bean. Success returns status 0 with the text "Message
 * sent"; every caught failure returns status 2 with the exception message on one line.
 */
package com.ec.frmw.mhm.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.outbound.DistributionListException;
import com.ec.frmw.mhm.model.ejb.outbound.MalformedMessageException;
import com.ec.frmw.mhm.model.ejb.outbound.Message;
import com.ec.frmw.mhm.model.ejb.outbound.MessageDistribution;
import com.ec.frmw.mhm.model.ejb.outbound.MessageHeader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.dom4j.DocumentException;
import org.dom4j.Element;

public class SendFreeTextAction extends AbstractBusinessAction
{
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
    {
        UserEventResponse response = new UserEventResponse();
        // Only a connection opened here is closed in the finally block.
        boolean localConn = false;
        try
        {
            if ( conn == null || conn.isClosed() )
            {
            	conn = ConnectionFactory.getConnection();
                localConn = true;
            }
            
            String subject = 
            	userEvent.getParameter("RetrieveArgs.nav.SUBJECT");
            // The MESSAGE_TYPE parameter serves both as the message type id and as the key for the
            // distribution list.
            String objectId = 
            	userEvent.getParameter("RetrieveArgs.nav.MESSAGE_TYPE");

            String remark = 
            	userEvent.getParameter("add_comment");

            // get the property value of TEMPLATE property from the XML
            Element property = 
            	(Element)userEvent.getDocument().selectSingleNode( "/data/object/property[@name='TEMPLATE']" );

            // Stays null when the document has no TEMPLATE property, so the message is then built
            // with a null body.
            String value = null;
            
            if (property != null)
            {
            	value = property.attributeValue( "datavalue" );
            }

            Message msg = new Message();      
            msg.setTypeId(objectId);
            // set the body part
            msg.setBody( value );
            // set the header data
            MessageHeader mheader = msg.getHeader();
            mheader.setSubject( subject );
            // Only the period start is set in the header; it gets the current time from
            // DateHelper.
            mheader.setPeriodFromDate(DateHelper.getNow());
            InitialContext ctx = new InitialContext();
            MessageDistribution msgDistr = (MessageDistribution) ctx.lookup( MessageDistribution.JNDI_APP_NAME );
            // The distribution list is resolved from the message, the SUBJECT parameter and the
            // type id. A DistributionListException thrown here skips sending.
            Map params = new HashMap<String, String>();
            params.put("SUBJECT", subject);
            msgDistr.addDistributionList(msg, params,objectId);
            // A remark is attached only when it has non-whitespace text. It is set after the
            // distribution list is added and before sending.
            if ( ( remark != null ) && ( remark.trim().length() > 0 ) )
            {
                msg.setRemark( remark );
            }
            msgDistr.sendMessage( msg );

            response.setText( "Message sent" );
            response.setStatusCode( 0 );
               
        }
        catch ( SQLException e )
        {
            // Each catch logs, flattens CR and LF to spaces and returns status 2. A failure before
            // sendMessage therefore means nothing is sent.
            log.error( "Got an exception: " +e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( NamingException e )
        {
            log.error( "Got an exception: " +e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( DocumentException e )
        {
            log.error( "Got an exception: " + e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( EJBException e )
        {
            log.error( "Got an exception: " + e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        } 
        catch ( DistributionListException e )
        {
            log.error( "Got an exception: " + e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( MalformedMessageException e )
        {
            log.error( "Got an exception: " + e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        finally
        {
            // Runs on success and on failure alike.
            if ( localConn ) ConnectionFactory.cleanUp( conn );
        }

        return response;
    }
}
