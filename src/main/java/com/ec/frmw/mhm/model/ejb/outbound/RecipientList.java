package com.ec.frmw.mhm.model.ejb.outbound;

import java.util.Hashtable;
import java.util.LinkedList;

import org.apache.log4j.Logger;

/**
 * List of recipient list split into sender and receiver(s)
 * A sender may send to multiple receivers but each receiver only gets one!
 *
 */
public class RecipientList {
	private static final Logger log = Logger.getLogger(RecipientList.class.getName());
  /** a sender to the message */
  private Recipient          sender;

  /** TO receivers of the message, keyed by contact id */
  private Hashtable<String,Recipient>  toReceivers = new Hashtable<String,Recipient>();

  /** CC receivers of the message, keyed by contact id */
  private Hashtable<String,Recipient> ccReceivers = new Hashtable<String,Recipient>();

  /**
   * adds a recipient according to its type
   */
 public void addRecipient(Recipient recipient){
   // Constant-first equals lets a null type fall through to be ignored. Hashtable rejects a null
   // contact id with a NullPointerException. A second recipient with the same contact id replaces
   // the first.
   if(Recipient.TO.equals(recipient.getType())) {
	   if(log.isDebugEnabled()) {
		   log.debug("TO: "+recipient.getType());
	   }
     toReceivers.put(recipient.getContactID(),recipient);
   }
   else if (Recipient.CC.equals(recipient.getType())) {
	   if(log.isDebugEnabled()) {
		   log.debug("CC: "+recipient.getType());
	   }
     ccReceivers.put(recipient.getContactID(),recipient);
   }
   else if (Recipient.FROM.equals(recipient.getType())) {
	   if(log.isDebugEnabled()) {
		   log.debug("FROM: "+recipient.getType());
	   }
         // A later FROM recipient replaces any earlier sender.
         sender = recipient;
       }
 }
 
  /**
   * @return the sender
   */
  public Recipient getSender() {
    return sender;
  }
  
  /**
   * Set the sender
   * @param sender the sender to set
   */
  public void setSender(Recipient sender) {
    this.sender = sender;
  }

  /**
   * @return a new link list of Cc recipient
   */
  public LinkedList<Recipient> getCcReceivers() {
    // Returns a new copy in Hashtable order, which is not insertion order. Changing the returned
    // list leaves this list unchanged.
    return new LinkedList<Recipient>(ccReceivers.values());    
  }

  /**
   * @return a new link list of TO recipient
   */
  public LinkedList<Recipient> getToReceivers() {
    return new LinkedList<Recipient>(toReceivers.values());
  }

}
