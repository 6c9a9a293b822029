/*
 * Describes one recipient of a message: company and contact identifiers, ident and subident, a
 * recipient type, an optional delivery format code and a list of protocol/address pairs for
 * delivery. Every field except the delivery list is set only in a constructor and read through
 * getters. MessageEnvelope.getMessageDraft copies these values onto Receiver elements.
 */
package com.ec.frmw.mhm.model.ejb;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedList;

/**
 * This class contains contact information needed when sending messages.
 *
 */
public class MessageEnvelopeAddress implements Serializable {
	
	/**
	 * Values meant for recipientType; the constructors store whatever string they are given
	 * without checking it.
	 */
	public static final String RECIPIENT_TYPE_TO = "TO";	
	public static final String RECIPIENT_TYPE_CC = "CC";

    private String companyNumber;
    private String companyName;
    private String contactCode;
    private String contactName;
    private String ident;
    private String subIdent;
    private String recipientType;  
    private String formatCode;
    
    /**
     * A non-static inner class, so each instance holds a reference to its enclosing address; both
     * are Serializable and are written out together.
     */
    public class DeliveryMethod implements Serializable {
        private String protocol;
        private String address;
        public String getAddress() {
            return address;
        }
        public String getProtocol() {
            return protocol;
        }
        public DeliveryMethod(String protocol, String address) {
            this.protocol = protocol;
            this.address = address;
        }        
    }
    
    /**
     * Entries are appended in call order and duplicates are kept; getDeliveryMethodList returns
     * this same list, not a copy.
     */
    private Collection<DeliveryMethod> deliveryMethod = new LinkedList<DeliveryMethod>();

    /**
     * Leaves formatCode null, which makes getMessageDraft skip the DeliveryFormat attribute for
     * this recipient.
     */
    public MessageEnvelopeAddress(String recipientType, String companyNumber, String companyName, String contactCode,
            String contactName, String ident, String subIdent) {
    	this.recipientType = recipientType;
    	this.companyNumber = companyNumber;
    	this.companyName = companyName;
    	this.contactCode = contactCode;
    	this.contactName = contactName;    
        this.ident = ident;
        this.subIdent = subIdent;
    }
    
	public MessageEnvelopeAddress(String recipientType, String companyNumber,
			String companyName, String contactCode, String contactName,
			String ident, String subIdent, String formatCode) {
		this.recipientType = recipientType;
		this.companyNumber = companyNumber;
		this.companyName = companyName;
		this.contactCode = contactCode;
		this.contactName = contactName;
		this.ident = ident;
		this.subIdent = subIdent;
		this.formatCode = formatCode;		
	}

    public void addDeliveryMethod(String protocol, String address) {
        deliveryMethod.add(new DeliveryMethod(protocol, address));
    }

    public Collection<DeliveryMethod> getDeliveryMethodList() {
        return deliveryMethod;
    }
    
    public String getCompanyName() {
        return companyName;
    }
    
    public String getCompanyNumber() {
        return companyNumber;
    }
    
    public String getContactCode() {
        return contactCode;
    }
    public String getContactName() {
        return contactName;
    }
    
    public String getIdent() {
        return ident;
    }
    
    public String getRecipientType() {
        return recipientType;
    }
    
    public String getSubIdent() {
        return subIdent;
    }
    
    public String getFormatCode() {
		return formatCode;
	}

}
