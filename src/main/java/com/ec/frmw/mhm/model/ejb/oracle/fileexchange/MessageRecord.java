package com.ec.frmw.mhm.model.ejb.oracle.fileexchange;

/**
 * Values for one inbound mhm_msg row read from a file. Defaults: status ACCEPTED, revision 0, not
 * acknowledged, so the broker picks the row up as a new incoming message.
 */
public class MessageRecord {

	private String messageID;
	private String externalRef;
	private String priority;
	private String status = "ACCEPTED";
	private String receivedDate;
	private String messageType;
	private String subject;
	private String sender;
	private String recipient;
	private String validFrom;
	private String validTo;
	private String revision = "0";
	private String acknowledged = "N";
	private String message;

	public String getMessageID() {
		return messageID;
	}

	public String getExternalRef() {
		return externalRef;
	}

	public void setExternalRef(String externalRef) {
		this.externalRef = externalRef;
	}

	public String getPriority() {
		return priority;
	}

	public String getStatus() {
		return status;
	}

	public String getReceivedDate() {
		return receivedDate;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getSubject() {
		return subject;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getValidFrom() {
		return validFrom;
	}

	public String getValidTo() {
		return validTo;
	}

	public String getRevision() {
		return revision;
	}

	public String getAcknowledged() {
		return acknowledged;
	}

	public String getMessage() {
		return message;
	}
}
