/*
 * Holds one message's data alongside its XML: a message number fixed at construction, a received
 * date, a revision, lists of addresses and attachments, and a dom4j draft document. Addresses and
 * attachments are appended through the add methods or through the live collections the getters
 * return. getMessageDraft joins the two: for one address it copies the draft and stamps that
 * address's details onto its Receiver elements, so one stored draft yields a per-recipient
 * document.
 */
package com.ec.frmw.mhm.model.ejb;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class wraps the message XML document with additional information not present in the message document.
 *
 */
public class MessageEnvelope implements Serializable {

    private static final long serialVersionUID = -8130108524904659586L;

    /**
     * Keeps insertion order and allows duplicates; getAddressList returns this same list, so
     * callers' changes show up here.
     */
    private Collection<MessageEnvelopeAddress> addressList = new LinkedList<MessageEnvelopeAddress>();
    
    private Collection<MessageEnvelopeAttachment> attachmentList = new LinkedList<MessageEnvelopeAttachment>();
    
    private String receivedDate;

    private String messageNo;
    
    private Document messageDraft;
    
    private int revision;

    public MessageEnvelope(String messageNo) {
        this.messageNo = messageNo;
    }

    public void addAddress(MessageEnvelopeAddress address) {
        addressList.add(address);
    }
    
    public void addAttachment(MessageEnvelopeAttachment attachment) {
        attachmentList.add(attachment);
    }
    
    /**
     * This method adds new attributes to each Receiver node in a copy of the messageDraft and returns
     * the copy.
     * 
     * @param address
     * @return messageDraft Message Draft
     */
    public Document getMessageDraft(MessageEnvelopeAddress address) {     
    	// With no draft set, the address is never read and null is returned; otherwise the address
    	// must not be null.
    	if(messageDraft == null)
    		return null;
    	
    	// Works on a clone, so attributes added for one address do not pile up in the stored draft
    	// across calls.
    	Document doc = (Document) messageDraft.clone();
    	// Only Receiver elements at this exact path get attributes; if none match, the copy comes
    	// back unchanged.
    	List selectNodes = doc.selectNodes("/MsgList/Msg/Header/Receiver"); 
    	Element receiverElement;
    	for(Iterator it = selectNodes.iterator();it.hasNext();) {
    		receiverElement = (Element)it.next();
    		receiverElement.addAttribute("CompanyNumber", address.getCompanyNumber());
    		receiverElement.addAttribute("CompanyName", address.getCompanyName());
    		receiverElement.addAttribute("ContactCode", address.getContactCode());
    		receiverElement.addAttribute("ContactName", address.getContactName());
    		receiverElement.addAttribute("Ident", address.getIdent());
    		receiverElement.addAttribute("SubIdent", address.getSubIdent());
    		// DeliveryFormat is written only when a format code exists, which the seven-argument
    		// MessageEnvelopeAddress constructor leaves null.
    		if(address.getFormatCode() != null)
    			receiverElement.addAttribute("DeliveryFormat", address.getFormatCode());
    		
    	}
    	return doc;	
    }

   
    public void setMessageDraft(Document message) {
        this.messageDraft = message;
    }

    public Collection<MessageEnvelopeAddress> getAddressList() {
        return addressList;
    }

    public Collection<MessageEnvelopeAttachment> getAttachmentList() {
        return attachmentList;
    }

    public String getMessageNo() {
        return messageNo;
    }

    public String getReceivedDate() {
        return receivedDate;
    }

    public void setReceivedDate(String receivedDate) {
        this.receivedDate = receivedDate;
    }

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}   
}
