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
	private String sender;
	private String recipient;
	private String revision = "0";
	private String acknowledged = "N";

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

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}

	public String getRevision() {
		return revision;
	}

	public String getAcknowledged() {
		return acknowledged;
	}
}
