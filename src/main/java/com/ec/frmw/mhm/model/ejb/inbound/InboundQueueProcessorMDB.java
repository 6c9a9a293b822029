/*
 * Consumes map messages from the inbound JMS queue and has the message broker load each referenced
 * message under the identity of the user named in it. For each message it reads the message and
 * user IDs, logs that user in, looks up the broker, loads the message and records a PROCESSED or
 * NOTLOADED status. It then logs the user out in every case. Work runs in a container-managed
 * transaction, and failures leave as EJBException.
 */
package com.ec.frmw.mhm.model.ejb.inbound;

import com.ec.eccore.util.security.loginmodule.InVMLoginModule;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;

import javax.annotation.security.PermitAll;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.EJBException;
import javax.ejb.MessageDriven;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.ejb.TransactionManagement;
import javax.ejb.TransactionManagementType;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.jboss.security.auth.callback.UsernamePasswordHandler;

/** Message Driven Bean for processing of inbound messages. */
@MessageDriven(name = "InboundQueueProcessorMDB", activationConfig = {
	@ActivationConfigProperty(propertyName = "destinationType",  propertyValue = "javax.jms.Queue"),
	@ActivationConfigProperty(propertyName = "destination",  propertyValue = "queue/ECMHMInboundQueue"),
	@ActivationConfigProperty(propertyName = "acknowledgeMode",  propertyValue = "Auto-acknowledge"),
	@ActivationConfigProperty(propertyName = "subscriptionDurability",  propertyValue = "Durable")
})
@TransactionAttribute(TransactionAttributeType.REQUIRED) 

@TransactionManagement(TransactionManagementType.CONTAINER) 
public class InboundQueueProcessorMDB implements MessageListener {

    /** Message ID for lookup of message. */
    private static final String MSG_MESSAGE_ID = "message-id";

    /** User ID for logging in user. */
    private static final String MSG_USER_ID = "user-id";

    /** Log4j logging. */
    private Logger log = Logger.getLogger(getClass());

    /**
     * This method listens for messages and invokes the message broker.
     * 
     * @param message Map with message ID.
     * @throws EJBException
     */
    @PermitAll
    public void onMessage(Message message) throws EJBException {
    	// Null and non-map messages are only logged and the method returns normally, so they are
    	// consumed without processing.
    	if (message == null) {
    		log.error("Message received was null.");
    	} else if (message instanceof MapMessage) {
    		// Declared outside the try so the finally block can log out; it stays null if login
    		// fails, and logout then does nothing.
    		LoginContext lc = null;
    		try {
    			MapMessage msg = (MapMessage) message;

    			String messageId = msg.getString(MSG_MESSAGE_ID);
    			String userId = msg.getString(MSG_USER_ID);

    			if (log.isDebugEnabled()) {
    				log.debug("Processing message " + messageId + " from " + userId + " on thread " + 
    						Thread.currentThread().getName());
    			}

    			// Log in the user.
                lc = login(userId);
                
                InitialContext ctx = new InitialContext();
    			MessageBroker messageBroker = (MessageBroker) ctx.lookup(MessageBroker.JNDI_APP_NAME);
    			// The naming context is closed right after the lookup; only the broker reference
    			// is used afterwards.
    			ctx.close();

    			try {
    				messageBroker.loadMessage(messageId);
    				// Reached only when loading did not throw; the status note names the user the
    				// message was loaded as.
    				messageBroker.setMessageStatus(messageId, "PROCESSED", "The message was loaded by user " + userId);
    			} catch (MessageException e) {
    				log.warn("Message not loaded: " + e.getMessage(), e);
    				// The failure text is stored as the status before deciding whether to rethrow.
    				messageBroker.setMessageStatus(messageId, "NOTLOADED", e.getMessage());
    				// A retriable failure is rethrown and wrapped into an EJBException by the
    				// outer handler, a system exception that makes the container roll back the
    				// transaction; a non-retriable one ends here and the message counts as
    				// handled.
    				if (e.isRetriable()) {
    					throw e;
    				}
    			}
    		} catch (JMSException e) {
    			log.error("Error while getting message values.", e);
    			throw new EJBException("Error while getting message values.", e);
    		} catch (NamingException e) {
    			log.error("Error while getting ejb home interface.", e);
    			throw new EJBException("Error while getting ejb home interface.", e);
    		} catch (EJBException e) {
    			// This handler wraps any EJBException raised in the try, not only one from
    			// obtaining the broker.
    			log.error("Error while creating message broker.", e);
    			throw new EJBException("Error while creating message broker.", e);
    		} catch (MessageException e) {
    			log.error("Error while processing inbound message.", e);
    			throw new EJBException("Error while processing inbound message.", e);
    		} catch (LoginException e) {
    			log.error("Error while logging in message user.", e);
    			throw new EJBException("Error while logging in message user.", e);
    		} finally {
    			logout(lc);
    		}
    	} else {
    		log.warn("Message received is of unsupported type: " + message);
    	}
    }

    /**
     * @param userId User ID.
     * @return Login context.
     * @throws LoginException
     */
    private LoginContext login(String userId) throws LoginException {
        // The password comes from InVMLoginModule for this user ID, and the login uses the
        // "client-login" configuration.
        String password = InVMLoginModule.getExternalUserPassword(userId);
        UsernamePasswordHandler handler = new UsernamePasswordHandler(userId, password);
        LoginContext lc = new LoginContext("client-login", handler);
        lc.login();
        return lc;
    }

    /**
     * @param lc Login context.
     */
    private void logout(LoginContext lc) {
        // A LoginException from logout is logged, not thrown, so it does not replace an exception
        // already leaving onMessage.
        if (lc != null) {
            try {
                lc.logout();
            } catch (LoginException e) {
                log.error("Error while logging out message user.", e);
            }
        }
    }
}
