/*
 * Saves a free-text template into dv_msg_free_text_template for the subject and object id taken
 * from the event's RetrieveArgs.subject parameters. init must run before execute, because it
 * stores the event document from which execute reads the TEMPLATE property. execute first
 * overwrites the row's template with a single blank and stamps LAST_UPDATED_BY. It then reselects
 * the row with a lock and streams the new text into its CLOB starting at the first character.
 */
package com.ec.frmw.mhm.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEvent;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.session.ECSessionContext;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.eccore.util.xml.XMLFormatHelper;

import java.io.IOException;
import java.io.Writer;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;

import org.dom4j.Document;
import org.dom4j.Element;

public class SaveFreeTextAction extends AbstractBusinessAction
{
	
	/**
	 * Set in init from the user event; execute searches it for the TEMPLATE property.
	 */
	private Document eventDoc;
	/**
	 * The event's state ID, copied in init and exposed through the accessors.
	 */
	private String stateId;
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException
	{
		UserEventResponse response = new UserEventResponse();
		// Only a connection opened here is closed in the finally block.
		boolean localConn = false;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
        try
        {
            if ( conn == null || conn.isClosed() )
            {
            	conn = ConnectionFactory.getConnection();
                localConn = true;
            }
            
            String subject = 
            	userEvent.getParameter("RetrieveArgs.subject.SUBJECT");

            String objectId = 
            	userEvent.getParameter("RetrieveArgs.subject.OBJECT_ID");
            
            // get the property value of TEMPLATE property from the XML
            Element property = 
            	(Element)eventDoc.selectSingleNode( "/data/object/property[@name='TEMPLATE']" );
            String value = null;
            
            if (property != null)
            {
            	value = property.attributeValue( "datavalue" );
            }
            
            
            String sql = "update dv_msg_free_text_template " +
			"set template = ?, LAST_UPDATED_BY = ? where subject = ? AND object_id = ?";
            
			pstmt = conn.prepareStatement(sql);
			// Resetting to one blank first means the stream write below, which starts at position
			// 1, leaves no older, longer text after the new value. When TEMPLATE is absent, the
			// template ends as that blank.
			pstmt.setString(1, " ");
			pstmt.setString(2, ECSessionContext.getUserId());
			pstmt.setString(3, subject);
			pstmt.setString(4, objectId);
			// If no row matches, rowCnt is 0, the select below finds nothing, and the response
			// still gets status 0.
			int rowCnt = pstmt.executeUpdate();
			if (log.isDebugEnabled())
			{
				log.debug("Rows updated: " + rowCnt);
			}
			
			pstmt.close();
            
            sql = "select template from dv_msg_free_text_template " +
			"where subject = ? AND" +
			" object_id = ? for update";

			pstmt = conn.prepareStatement(sql);
			pstmt.setString(1, subject);
			pstmt.setString(2, objectId);
			rs = pstmt.executeQuery();

			if (rs.next())
			{
				Clob clob = rs.getClob("TEMPLATE");
				if (log.isDebugEnabled())
				{
					log.debug("Updating:" + objectId+","+subject + " : [" + value + "]");
					// wasNull reports on the getClob call just made.
					if (rs.wasNull())
					{
						log.debug("GetClob returned null");
					}
				}
				Writer writer = null;

				try
				{
					writer = clob.setCharacterStream(1L);
					// Without a TEMPLATE property the template is left blank
					if (value != null)
					{
						writer.write(value);
					}
				} finally
				{
					if (writer != null)
					{
						// Closing the writer finishes the write into the CLOB, and the finally
						// block makes it run even when write throws.
						writer.close();
					}
				}

			}
            
            response.setStatusCode( 0 );
        }
        catch ( SQLException e )
        {
            // Any failure sets status 2, with the message flattened onto one line by turning CR
            // and LF into spaces.
            log.error( "Got an exception: " + e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( NamingException e )
        {
            log.error( "Got an exception: " + e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        }
        catch ( IOException e )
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
        	// pstmt holds whichever statement was prepared last; the first one was already closed
        	// after its update on the normal path.
        	ConnectionFactory.cleanUp( pstmt, rs );
        	
        	if (localConn ) ConnectionFactory.cleanUp( conn );
        }
        return response;
	}
	
	@Override
	public void init( UserEvent userEvent ) throws UnableToMakeBusinessAction {
		super.init( userEvent );
		eventDoc = userEvent.getDocument();
		if ( log.isDebugEnabled() )
        {
            try
            {
                log.debug( "UserEvent xml = " + XMLFormatHelper.toXml( eventDoc ) );
            }
            catch ( IOException e )
            {
                // Reached only with debug logging on: if the document cannot be rendered for the
                // log, the action is not built.
                throw new UnableToMakeBusinessAction( "Error parsing document" );
            }
        }
		
		this.setStateId( userEvent.getStateID() );
    }
	
	public String getStateId()
    {
        return stateId;
    }

    public void setStateId( String stateId )
    {
        this.stateId = stateId;
    }

}
