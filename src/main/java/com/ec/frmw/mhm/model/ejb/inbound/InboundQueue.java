package com.ec.frmw.mhm.model.ejb.inbound;

import com.ec.frmw.mhm.model.ejb.MessageException;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/** JMS Queue class for fast loading of messages into the model. */
@SuppressWarnings("javadoc")
public class InboundQueue implements AutoCloseable {

	private static final String JNDI_JMS_CONNECTION_FACTORY_NAME = "ConnectionFactory"; 
			
	private static final String JNDI_JMS_QUEUE_NAME = "queue/ECMHMInboundQueue";

	private InitialContext ctx = null; 
    private Queue inboundQueue = null;
    private Connection jmsConnection = null;
    private Session session = null;
    private MessageProducer producer = null;
    
    public InboundQueue() {
    	super();
    }

    /**
     * This method connects the inbound queue.
     * @return {@link InboundQueue} object.
     * @throws MessageException
     */
    public InboundQueue connect() throws MessageException {
        try {
        	if (ctx == null) {
        		ctx = new InitialContext();
        	}
        	if (inboundQueue == null) {
        		inboundQueue = (Queue) ctx.lookup(JNDI_JMS_QUEUE_NAME);                    
        	}
        	if (jmsConnection == null) {
        		ConnectionFactory jmsFactory = (ConnectionFactory) ctx.lookup(JNDI_JMS_CONNECTION_FACTORY_NAME);
        		jmsConnection = jmsFactory.createConnection();                    
        	}
        	if (session == null) {
        		session = jmsConnection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        	}
        	if (producer == null) {
        		producer = session.createProducer(inboundQueue);
        	}            
        	jmsConnection.start();            
        	return this;
        } catch (NamingException e) {
            throw new MessageException(e);
        } catch (JMSException e) {
            throw new MessageException(e);
        } 
   
   }

    /** 
     * This method disconnects from the inbound queue.
     * 
     * @throws MessageException
     * @deprecated Use {@link #close()} instead.
     */
    @Deprecated
    public void disconnect() throws MessageException {
        close();
    }
    
	@Override
	public void close() throws MessageException  {
        // Each resource is released even if stopping or releasing a previous one fails.
        try {
        	try {
        		if (jmsConnection != null) {
        			jmsConnection.stop();
        		}
        	} catch (JMSException e) {
        		throw new MessageException(e);
        	}
        } finally {
        	try {
        		try {
        			if (producer != null) {
        				producer.close();
        				producer = null;
        			}
        		} catch (JMSException e) {
        			throw new MessageException(e);
        		}
        	} finally {
        		try {
        			try {
        				if (session != null) {
        					session.close();
        					session = null;
        				}
        			} catch (JMSException e) {
        				throw new MessageException(e);
        			}
        		} finally {
        			try {
        				try {
        					if (jmsConnection != null) {
        						jmsConnection.close();
        						jmsConnection = null;
        					}
        				} catch (JMSException e) {
        					throw new MessageException(e);
        				}
        			} finally {
        				try {
        					if (ctx != null) {
        						ctx.close();
        						ctx = null;
        					}
        				} catch (NamingException e) {
        					throw new MessageException(e);
        				}
        			}
        		}
        	}
        }
    }
	    
    /**
     * This method creates a text message that can be sent to the inbound queue.
     * @return Text message.
     * @throws MessageException
     */
    public TextMessage createTextMessage() throws MessageException {     
        try {
        	if (session == null) {
        		throw new MessageException("You have to connect to the inbound queue before creating messages.");
        	}
        	return session.createTextMessage();
        } catch (JMSException e) {
            throw new MessageException(e);
        }       
    }

    /** 
     * This method creates a map message that can be sent to the inbound queue.
     * @return Map message.
     * @throws MessageException
     */
    public MapMessage createMapMessage() throws MessageException {
        try {
        	if (session == null) {
        		throw new MessageException("You have to connect to the inbound queue before creating messages.");
        	}
    		return session.createMapMessage();
    	} catch (JMSException e) {
    		throw new MessageException(e);
    	}
    }

    /**
     * This method sends a JMS message to the inbound queue.
     * @param msg JMS message.
     * @throws MessageException
     */
    public void send(Message msg) throws MessageException {
        try {
        	if (producer == null) {
        		throw new MessageException("You have to connect to the inbound queue before sending messages.");
        	}
    		producer.send(msg);
    	} catch (JMSException e) {
    		throw new MessageException(e);
    	}
    }
}
