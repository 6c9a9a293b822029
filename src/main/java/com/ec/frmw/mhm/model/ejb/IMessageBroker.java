package com.ec.frmw.mhm.model.ejb;

import com.ec.frmw.mhm.model.ejb.outbound.MessageAttachment;

import java.util.Collection;

import javax.ejb.EJBException;

import org.dom4j.Document;

/**
 * This interface represents the API for a Message Broker EJB. Customers
 * are free to use their own message broker implementing this interface
 * function to integrate with their own message handling infrastructure.
 */
public interface IMessageBroker {
    /**
     * This method is responsible for post messages to a pre configured
     * message broker.
     * 
     * @param inMsg
     * @throws MessageException
     * @throws EJBException
     */
    public void postMessages(MessageEnvelope inMsg) throws MessageException,
            EJBException;

    /**
     * This method is responsible for fetching the incoming messages from the
     * message broker.
     * 
     * @param messageTypesManual
     * @param messageTypesSemiautomatic
     * @param noOfMessages
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Collection getIncomingMessages(Collection messageTypesManual,
            Collection messageTypesSemiautomatic, int noOfMessages)
            throws MessageException, EJBException;

    /**
     * This method will retrieve an incoming message with the provided
     * <code>messageID</code> in its original form.
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public String getOriginalMessage(String messageID) throws MessageException,
            EJBException;

    /**
     * This method will retrieve an incoming message with the provided
     * <code>messageID</code>.
     * <p>
     * The message is expected to have already been converted to a EC XML format
     * </p>
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public String getConvertedMessage(String messageID)
            throws MessageException, EJBException;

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
    public void setMessageStatus(String messageID, String transmitStatus,
            String transmitRemark) throws MessageException, EJBException;

    //
    // Methods used by the Message Journal
    //

    /**
     * The method <code>journalGetMessages</code> is responsible for retrieving
     * messages matching the specified criteria.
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
    public Document journalGetMessages(String periodFrom, String periodTo,
            String validFrom, String validTo, String direction, String status,
            String sender, String recipient, String subjectLike,
            String typeLike, String derivedFrom) throws MessageException,
            EJBException;

    /**
     * The method <code>journalResendInboundMessage</code> is responsible for
     * resend the provided incoming message.
     * 
     * @param messageId
     * @param message
     * @throws MessageException
     * @throws EJBException
     */
    public void journalResendInboundMessage(String messageId, String message)
            throws MessageException, EJBException;

    /**
     * The method <code>journalIssueAcknowledged</code>
     * 
     * @param messageID
     * @throws MessageException
     * @throws EJBException
     */
    public void journalIssueAcknowledged(String messageID)
            throws MessageException, EJBException;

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
    public MessageAttachment journalGetMessageAttachment(String messageID)
            throws MessageException, EJBException;

    /**
     * The method <code>journalGetMessageLog</code> is responsible for fetching
     * the message log on a given incoming message as specified by the provided
     * <code>messageID</code> value.
     * 
     * @param messageID
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public String journalGetMessageLog(String messageID)
            throws MessageException, EJBException;

    //
    // Methods used by the Incoming Messages view
    //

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
    public Document incomingGetMessages(String func_area, String messageType,
            String sender) throws MessageException, EJBException;

    /**
     * Accept the message which has the provided id
     * 
     * @param messageID
     * @throws MessageException
     * @throws EJBException
     */
    public void incomingAcceptMessage(String messageID)
            throws MessageException, EJBException;

    /**
     * Mark the message which has the provided id as rejected.
     * 
     * @param messageID
     * @throws MessageException
     * @throws EJBException
     */
    public void incomingRejectMessage(String messageID)
            throws MessageException, EJBException;

    /**
     * Retrieve the communication status for inbound and outbound messages.
     * 
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Document communicationGetStatus() throws MessageException,
            EJBException;

    /**
     * Retrieve a collection of issued/unhandled messages.
     * 
     * @param distribution_from
     * @param distribution_to
     * @param status_from
     * @param status_to
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Document alertsGetMessages(String distribution_from,
            String distribution_to, String status_from, String status_to)
            throws MessageException, EJBException;
    /**
     * Retrieve a collection of issued/unhandled messages.
     * 
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Document alertsGetMessages() throws MessageException, EJBException;


    //
    // Methods for the mapping values.
    //

    /**
     * The method <code>mappingGetValues</code>
     * 
     * @param category
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Document mappingGetValues(String category) throws MessageException,
            EJBException;

    /**
     * The method <code>mappingGetNewValueRecord</code>
     * 
     * @param category
     * @return
     * @throws MessageException
     * @throws EJBException
     */
    public Document mappingGetNewValueRecord(String category)
            throws MessageException, EJBException;

    /**
     * The method <code>mappingSaveValues</code>
     * 
     * @param data
     * @throws MessageException
     * @throws EJBException
     */
    public void mappingSaveValues(Document data) throws MessageException,
            EJBException;
}
