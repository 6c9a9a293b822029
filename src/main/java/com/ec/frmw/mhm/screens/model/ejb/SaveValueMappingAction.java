/*
 * Saves value mappings by looking up the MessageBroker bean through JNDI on every call and handing
 * it the whole event document. Lookup, bean and mapping failures set status 2 and put the
 * exception message, flattened to one line, in the response text. On success the response is
 * returned without text or status set here.
 */
package com.ec.frmw.mhm.screens.model.ejb;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.sql.Connection;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class SaveValueMappingAction extends AbstractBusinessAction {

	
	public Object execute( Connection conn ) throws BusinessActionExecuteException
    {
        UserEventResponse response = new UserEventResponse();
        try {
            log.debug( "Initializing MessageBrokerModel" );
            InitialContext ctx = new InitialContext();
            MessageBroker messageBroker = (MessageBroker) ctx.lookup( MessageBroker.JNDI_APP_NAME );
            // No parameters are read from the event; the document is passed on unchanged.
            messageBroker.mappingSaveValues( userEvent.getDocument() );
        }
        catch ( NamingException e )
        {
            // Each catch below does the same: it logs, replaces CR and LF with spaces so the
            // message fits on one line, and returns status 2.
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
        catch ( MessageException e )
        {
            log.error( "Got an exception: " +e.getMessage(), e );
            String msg = e.getMessage();
            msg = msg.replace( '\n', ' ' );
            msg = msg.replace( '\r', ' ' );
            response.setStatusCode( 2 );
            response.setText( msg );
        } 
        return response;
    }

}
