package com.ec.frmw.mhm.model.ejb;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.inbound.AbstractMessageLoader;
import com.ec.frmw.mhm.model.ejb.outbound.MessageAttachment;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.Collection;
import java.util.Iterator;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.LocalBean;
import javax.ejb.SessionContext;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The purpose of this class is to manage generic message broker
 * functionality. Most calls are delegated to the message broker
 * implementation configured in the customise view.
 * 
 * <p>
 * Each call runs in its own new transaction.
 * </p>
 */
@Stateless
@LocalBean
@RolesAllowed( "WEB" )
@TransactionAttribute( TransactionAttributeType.REQUIRES_NEW )
public class MessageBroker implements IMessageBroker, Serializable {
    /**
     * The lookup names are built from the simple class name, so renaming this class changes all
     * three names, for example to "java:global/ec-app/frmw-mhm/MessageBroker" for the global one.
     */
    public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-mhm/" + MessageBroker.class.getSimpleName();
    public static final String JNDI_APP_NAME = "java:app/frmw-mhm/" + MessageBroker.class.getSimpleName();
    public static final String JNDI_MODULE_NAME = "java:module/" + MessageBroker.class.getSimpleName();
    
    /**
     * Fixed so that serialized instances stay compatible while the class changes in compatible
     * ways.
     */
    private static final long serialVersionUID = 2774702907724636242L;

    /**
     * Supplies the caller principal for the outbound update and lets a failed load mark the
     * transaction for rollback.
     */
    @Resource
    private SessionContext ctx;

    @PersistenceContext(unitName = "frmw-core")
    private EntityManager entityManager;

    private static final Logger log = Logger.getLogger( MessageBroker.class );
    
    /**
     * Creates an instance of the message broker class configured in the customise view.
     * @return
     */
    protected IMessageBroker getMessageBroker() throws MessageException {
        try {
            // The configured value must be a fully qualified class name that implements
            // IMessageBroker and has a public no-argument constructor.
            String className = CustomiseMgr.getCustomiseView().getProperty( "/com/ec/frmw/mhm/MSG_BROKER_CLASS" ).getValueString();
            // A new broker instance is created on every call, so a change to the configured class
            // takes effect without a redeploy.
            Class<?> classDefinition = Class.forName( className );
            // A class that does not implement IMessageBroker fails here with a ClassCastException,
            // which is not among the caught exceptions and so is not wrapped.
            return (IMessageBroker)classDefinition.newInstance();            
        }
        catch ( ClassNotFoundException | InstantiationException| IllegalAccessException |EJBException| FinderException | NamingException e ) {
            log.error( "Got an exception: " + e.getMessage(), e );
            // Every configuration or lookup failure reaches callers as a MessageException, keeping
            // the interface contract.
            throw new MessageException( "Failed to get message broker: " + e.getMessage(), e );
        }
    }

    /**
     * This method is responsible for post messages to a pre configured message
     * broker.
     * 
     * @param inMsg
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public void postMessages( MessageEnvelope inMsg ) throws MessageException, EJBException {
        log.debug( "Called postMessages" );

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            if ( log.isDebugEnabled() ) {
                log.debug( "Updating status for message no " + inMsg.getMessageNo() + " to TRANSMITTED" );
            }

            // Update status to TRANSMITTED in MESSAGE_OUT table
            conn = ConnectionFactory.getConnection( ctx.getCallerPrincipal() );
            // The row is marked TRANSMITTED before the delegate runs, so both steps share this
            // call's transaction; the update is undone only if the delegate's failure rolls that
            // transaction back.
            stmt = conn.prepareStatement( "update message_out t set t.transmit_status = 'TRANSMITTED',t.revision = ? where t.message_no = ?" );
            // The revision from the envelope is stored along with the status.
            stmt.setInt( 1, inMsg.getRevision() );
            stmt.setString( 2, inMsg.getMessageNo() );
            stmt.executeUpdate();
        }
        catch ( SQLException | NamingException e ) {
            log.warn( "Could not post message: message_no[" + inMsg.getMessageNo() + "] - " + e.getMessage(), e );
            throw new MessageException( "Could not post message: message_no[" + inMsg.getMessageNo() + "] - " + e.getMessage(), e );
        }
        finally {
            // No result set is used here, so null is passed for it.
            ConnectionFactory.cleanUp( conn, stmt, null );
        }
        
        // Delegate to the internal MessageBroker
        getMessageBroker().postMessages( inMsg );

    }

    /**
     * This method is responsible for fetching the incoming messages from
     * a pre-configured message broker.
     * 
     * @param messageTypesManual
     * @param messageTypesSemiautomatic
     * @param noOfMessages
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public Collection getIncomingMessages( Collection messageTypesManual, Collection messageTypesSemiautomatic, int noOfMessages ) throws MessageException,
            EJBException {
        log.debug( "Called getIncomingMessages" );

        // Delegate to the internal MessageBroker
        return getMessageBroker().getIncomingMessages( messageTypesManual, messageTypesSemiautomatic, noOfMessages );
    }

    /**
     * This method will retrieve an incoming converted message from the
     * message broker and parse it into a document.
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Document getIncomingMessage( String messageID ) throws MessageException, EJBException {
        log.debug( "Called getIncomingMessage" );

        try {            
            // The converted text must be well-formed XML; a parse failure is reported as a
            // MessageException.
            return  DocumentHelper.parseText( getConvertedMessage( messageID ) );
        }
        catch ( DocumentException e ) {
            log.fatal( "Got an exception: " + e.getMessage(), e );
            throw new MessageException( e.getMessage(), e );
        }
    }

    /**
     * Returns the trimmed load job of the message definition version in effect on or before the
     * message's period start. Returns null when no definition matches or when the query fails,
     * because failures are only logged.
     */
    private String getLoaderClass( Document message, int msgNo ) {
        String loaderClass = null;
        String sql = "select TRIM(EC_MESSAGE_DEF_VERSION.load_job(d.object_id, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), '<=')) as LOAD_JOB "
                + "from message_definition d "
                + "where d.object_code = ?";
        MessageDocumentHelper msgHelper = new MessageDocumentHelper( message );

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // Get message period from and message type
            String periodFrom = msgHelper.getPeriodFrom( msgNo );
            String messageType = msgHelper.getMessageType( msgNo );
            if ( log.isDebugEnabled() ) {
                log.debug( "PerioFrom: " + periodFrom + ", Message Type: " + messageType );
            }

            // Cut to 19 characters, the length of "YYYY-MM-DDTHH:MM:SS", to fit the to_date
            // format; any fractional seconds or zone suffix would otherwise make the conversion
            // fail.
            if ( periodFrom != null && periodFrom.length() > 19 ) {
                periodFrom = periodFrom.substring( 0, 19 );
            }
            // Connect to db
            conn = ConnectionFactory.getConnection();
            // Create and execute query
            st = conn.prepareStatement( sql );
            st.setString( 1, periodFrom );
            st.setString( 2, messageType );
            rs = st.executeQuery();
            // Fetch load job name
            if ( rs.next() ) {
                // This stays null when the message type has no definition row.
                loaderClass = rs.getString( "LOAD_JOB" );
            }
        }
        catch ( SQLException | NamingException  e ) {
            log.fatal( "Got an exception: " + e.getMessage(), e );
        }
        finally {
            ConnectionFactory.cleanUp( conn, st, rs );
        }

        if ( log.isDebugEnabled() ) {
            log.debug( "Loading class found: " + loaderClass );
        }
        return loaderClass;
    }

    /**
     * This method will load the message with the given messageId
     * 
     * @param messageId
     * @throws MessageException
     * @throws EJBException
     */
    public void loadMessage( String messageId ) throws MessageException, EJBException {
        log.debug( "The loadMessage method was called." );
        
        // Fails early if the configured message broker cannot be created
        getMessageBroker();

        // This is read through the configured broker and parsed before any connection is opened.
        Document message = this.getIncomingMessage( messageId );
        MessageDocumentHelper messageHelper = new MessageDocumentHelper( message );

        // All loaders share this one connection, which the try-with-resources closes after the
        // last element.
        try(Connection conn = ConnectionFactory.getConnection();) { 
            // Load each object element with the loader class configured for its message type
            for ( int i = 0, messageLen = messageHelper.size(); i < messageLen; i++ ) {
                // Get class to load this msg
                String loaderClass = this.getLoaderClass( message, i + 1 );
                // A missing or blank loader name stops the whole load at the first element that
                // lacks one.
                if ( loaderClass == null || loaderClass.trim().length() == 0 ) {
                    log.error( "The message with message id = "
                            + messageId
                            + " is missing loader class. "
                            + "Please check the configuration for this message type." );

                    throw new MessageException( "Could not load message " + messageId + " into Energy Components due to missing loader class. " + "Please check the configuration for this message type: "
                            + messageHelper.getMessageType( i + 1 ) );
                }
                try {
                    // Create new instance of message loader class
                    Class<?> classDefinition = Class.forName( loaderClass );
                    // Each loader class must offer a public constructor taking only the message id
                    // as a String.
                    Class<?>[] constructorTypes = { String.class };
                    Object[] constructorArgList = { messageId };
                    Constructor ct = classDefinition.getConstructor( constructorTypes );
                    // A class that is not an AbstractMessageLoader fails here with a
                    // ClassCastException, which the RuntimeException branch below catches.
                    AbstractMessageLoader loader = (AbstractMessageLoader)ct.newInstance( constructorArgList );
                    loader.load( conn );
                }
                catch ( ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException | RuntimeException | MessageException e ) {
                    // Rollback everything for this document and everything else
                    // having been processed
                    ctx.setRollbackOnly();
                    // The original cause is kept so the failing loader can be traced from the
                    // wrapped exception.
                    throw new MessageException( "Could not load message with messageId " + messageId, e );
                }
            }
        }
        catch (SQLException | NamingException e) {
            // Failures to open or close the connection reach the caller: the message is not loaded.
            log.warn( "Got an exception: " + e.getMessage(), e );
            throw new MessageException( "Could not load message with messageId " + messageId, e );
        }
    }

    /**
     * This method is responsible for fetching the incoming original message.
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public String getOriginalMessage( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called getOriginalMessage( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();

        return broker.getOriginalMessage( messageID );
    }

    /**
     * This method is responsible for fetching the incoming converted message.
     * <p>
     * The message is expected to have already been converted to a EC XML format
     * </p>
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public String getConvertedMessage( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called getConvertedMessage( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        return broker.getConvertedMessage( messageID );
    }

    /**
     * The method <code>setMessageStatus</code> is responsible for persisting
     * the provided status on the referenced incoming message.
     * 
     * @param messageID
     * @param transmitStatus
     * @param transmitRemark
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public void setMessageStatus( String messageID, String transmitStatus, String transmitRemark ) throws MessageException, EJBException {
        log.info( "The setMessageStatus method was called [" + messageID + "] [" + transmitStatus + "] [" + transmitRemark + "]." );
        IMessageBroker broker = getMessageBroker();

        try {
            broker.setMessageStatus( messageID, transmitStatus, transmitRemark );
        }
        catch ( MessageException e ) {
            Throwable cause = e.getCause();
            // The search stops at the first SQLSyntaxErrorException in the cause chain; a deeper
            // one is never examined.
            while ( cause != null && !( cause instanceof SQLSyntaxErrorException ) ) {
                cause = cause.getCause();
            }
            // ORA-02049: time-out: distributed transaction waiting for lock
            if ( cause == null || ( (SQLSyntaxErrorException)cause ).getErrorCode() != 2049 ) {
                // Every failure except the lock time-out reaches the caller unchanged.
                throw e;
            }
            // The lock time-out is only logged, so the status update is dropped and the call
            // returns normally.
            log.warn( "Message with id=" + messageID + " is not loaded and maximum retry limit is reached.", e );
        }
    }

    /**
     * The method <code>journalGetMessages</code> is responsible for retrieving
     * some journal specific inbound messages.
     * 
     * @param periodFrom
     * @param periodTo
     * @param validFrom
     * @param validTo
     * @param direction
     * @param status
     * @param sender
     * @param recipient
     * @param subjectLike
     * @param typeLike
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public Document journalGetMessages( String periodFrom, String periodTo, String validFrom, String validTo,
            String direction, String status, String sender, String recipient, String subjectLike, String typeLike, String derivedFrom ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called journalGetMessages( '" + periodFrom + "', '" + periodTo + "','" + validFrom + "', '"
                    + validTo + "', '" + direction + "', '" + status + "', '" + sender + "', '"
                    + recipient + "', '" + subjectLike + "', '" + typeLike + "' , '" + derivedFrom + "')" );
        }

        // The broker is created first, so a configuration failure is reported before any argument
        // is touched.
        IMessageBroker broker = getMessageBroker();

        // A null, empty or whitespace-only filter becomes "%", which is passed on as a match-all
        // pattern. Sender, recipient, subjectLike and derivedFrom are passed on unchanged, even
        // when null.
        if ( direction == null || direction.trim().length() == 0 ) {
            direction = "%";
        }
        if ( status == null || status.trim().length() == 0 ) {
            status = "%";
        }
        if ( typeLike == null || typeLike.trim().length() == 0 ) {
            typeLike = "%";
        }

        return broker.journalGetMessages( periodFrom, periodTo, validFrom, validTo, direction, status, sender, recipient,
                subjectLike, typeLike, derivedFrom );
    }

    /**
     * The method <code>journalIssueAcknowledged</code>
     * 
     * @param messageID
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public void journalIssueAcknowledged( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called journalIssueAcknowledged( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        broker.journalIssueAcknowledged( messageID );
    }

    /**
     * The method <code>journalGetMessageLog</code> is responsible for fetching
     * the message log on a given incoming message as identified by the pro-vided
     * <code>messageID</code> value.
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public String journalGetMessageLog( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called journalGetMessageLog( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        return broker.journalGetMessageLog( messageID );
    }

    /**
     * The method <code>journalGetMessageAttachment</code> is responsible for
     * retrieving the attachment on an incoming message with the pro-vided
     * <code>messageID</code>.
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public MessageAttachment journalGetMessageAttachment( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called journalGetMessageAttachment( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        return broker.journalGetMessageAttachment( messageID );
    }

    /**
     * Get a collection of incoming messages using the following search
     * criteria.
     * 
     * @param func_area
     * @param messageType
     * @param sender
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public Document incomingGetMessages ( String func_area, String messageType, String sender ) throws MessageException, EJBException {
                
        if ( log.isDebugEnabled() ) {
            log.debug( "Called incomingGetMessages( '" + func_area + "', '" + messageType + "', '" + sender + "' )" );
        }
        // Unlike the journal filters, only null or empty values become "%"; a value of spaces is
        // passed through as it is.
        if ( messageType == null || messageType.length() == 0 ) {
            messageType = "%";
        }
        IMessageBroker broker = getMessageBroker();
        Document doc = broker.incomingGetMessages( func_area, messageType, sender );
        
        // Set the acknowledged value to Loading or Ready depending on the handling type
        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            conn = ConnectionFactory.getConnection();
            // The statement is prepared once and reused for every object. NVL makes a definition
            // without a handling value count as MANUAL.
            st = conn.prepareStatement( "select NVL(ec_message_def_version.handling(ecdp_objects.GetObjIDFromCode('MESSAGE_DEFINITION', ?), ?, '=<'), 'MANUAL') HANDLING from dual" );
            Iterator it = doc.selectNodes( "/data/object" ).iterator();
            while ( it.hasNext() ) {
                Element element = (Element)it.next();
                String type = element.valueOf( "property[@name='MSG_TYPE']/@datavalue" );
                String receivedDate = element.valueOf( "property[@name='RECEIVED_DATE']/@datavalue" );
                // Every object must carry an ACKNOWLEDGED property, or selectSingleNode returns
                // null and this line throws.
                Attribute acknowledged = ( (Element)element.selectSingleNode( "property[@name='ACKNOWLEDGED']" ) ).attribute( "datavalue" );
                // get handling flag
                st.setString( 1, type );
                st.setString( 2, receivedDate );
                rs = st.executeQuery();
                // Selecting from dual yields exactly one row. Already acknowledged or AUTO objects
                // become Loading; SEMI objects become Loading only at revision "0"; all others,
                // including MANUAL, become Ready.
                if ( rs.next() ) {
                    String handling = rs.getString( "HANDLING" );

                    if ( "Y".equalsIgnoreCase( acknowledged.getValue() ) ) {
                        // Loading started already
                        acknowledged.setValue( "Loading" );
                    }
                    else if ( "AUTO".equalsIgnoreCase( handling ) ) {
                        // AUTO handling
                        acknowledged.setValue( "Loading" );
                    }
                    else if ( "SEMI".equalsIgnoreCase( handling ) ) {
                        // SEMI handling, check if it has been put on revision
                        String revision = element.valueOf( "property[@name='REVISION']/@datavalue" );
                        // A missing revision counts as revised, so the object becomes Ready.
                        if ( "0".equals( revision ) ) {
                            acknowledged.setValue( "Loading" );
                        }
                        else {
                            acknowledged.setValue( "Ready" );
                        }
                    }
                    else {
                        acknowledged.setValue( "Ready" );
                    }
                }
                // Each result set is closed before the next query reuses the statement, while the
                // statement and connection stay open.
                ConnectionFactory.cleanUp( null, rs );
            }
        }
        catch ( SQLException | NamingException e ) {
            log.error( "Got an exception: " + e.getMessage(), e );
            // One failed lookup discards the whole result instead of returning a partly updated
            // document.
            throw new MessageException( "Got an exception: " + e.getMessage(), e );
        }
        finally {
            ConnectionFactory.cleanUp( conn, st, rs );
        }
        return doc;
    }

    /**
     * Accept the message which has the provided id
     * 
     * @param messageID
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public void incomingAcceptMessage( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called incomingAcceptMessage( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        broker.incomingAcceptMessage( messageID );
    }

    /**
     * Mark the message which has the provided id as rejected.
     * 
     * @param messageID
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public void incomingRejectMessage( String messageID ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called incomingRejectMessage( '" + messageID + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        broker.incomingRejectMessage( messageID );
    }

    /**
     * Retrieve the communication status for inbound and outbound messages.
     * 
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public Document communicationGetStatus() throws MessageException, EJBException {
        log.debug( "Called communicationGetStatus" );
        IMessageBroker broker = getMessageBroker();
        return broker.communicationGetStatus();
    }

    /**
     * Retrieve a collection of issued/unhandled messages. The filter
     * arguments are ignored.
     * 
     * @param distribution_from
     * @param distribution_to
     * @param status_from
     * @param status_to
     * @throws MessageException
     * @throws EJBException
     * @return
     */
    @Override
    public Document alertsGetMessages( String distribution_from, String distribution_to, String status_from, String status_to ) throws MessageException, EJBException {

        // The filters are dropped, so the delegate's four-argument method is never called.
        return alertsGetMessages();
    }
    
    /**
     * Retrieve a collection of issued/unhandled messages.
     * 
     * @throws MessageException
     * @throws EJBException
     * @return
     */
    @Override
    public Document alertsGetMessages() throws MessageException, EJBException {

        if ( log.isDebugEnabled() ) {
            log.debug( "Called alertsGetMessages()" );
        }
        IMessageBroker broker = getMessageBroker();
        return broker.alertsGetMessages();
    }

    /**
     * Passes a resend request for an inbound message to the configured broker, logging the full
     * message body at debug level.
     */
    @Override
    public void journalResendInboundMessage( String messageID, String message ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called journalResendInboundMessage( '" + messageID + "' )" );
            // The separator lines mark where the raw message body begins and ends in the log.
            log.debug( "--------------------------------------------------------------" );
            log.debug( message );
            log.debug( "==============================================================" );
        }
        IMessageBroker broker = getMessageBroker();
        broker.journalResendInboundMessage( messageID, message );
    }
    
    /**
     * Retrieve the mapping values for a category
     * 
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public Document mappingGetValues( String category ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called mappingGetValues( '" + category + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        return broker.mappingGetValues( category );
    }
    
    /**
     * Save the changes to the Mapping Values.
     * 
     * @param data
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public void mappingSaveValues( Document data ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called mappingSaveValues" );
            log.debug( "--------------------------------------------------------------" );
            // A null document is logged as text rather than dereferenced, and is still passed on
            // to the broker.
            log.debug( ( data == null ? "Data XML was null!!!" : data.asXML() ) );
            log.debug( "==============================================================" );
        }
        IMessageBroker broker = getMessageBroker();
        broker.mappingSaveValues( data );
    }

    /**
     * Retrieve an XML record for a new row in the mapping values table.
     * 
     * @param category
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    @Override
    public Document mappingGetNewValueRecord( String category ) throws MessageException, EJBException {
        if ( log.isDebugEnabled() ) {
            log.debug( "Called mappingGetNewValueRecord( '" + category + "' )" );
        }
        IMessageBroker broker = getMessageBroker();
        return broker.mappingGetNewValueRecord( category );
    }
   
}
