/*
 * Mutable carrier for one outbound message: routing data such as type, system, format and
 * revision, a MessageHeader, an XML body element, and a list of attachments. Fields start at Java
 * defaults except system, which is "EC", and the header and attachment list, which start as new
 * empty objects, so their getters return non-null values until they are replaced. setAcknowledged
 * is the only setter that changes a second field: it also sets isAckBypassed, which no other
 * member clears.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import java.util.Collection;
import java.util.LinkedList;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 *
 * Message objects are used to send and receive messages that are prepared to
 * Hebus Messaging standards. The MsgType field should match one of the
 * specified types and the body shall follow these rules.
 *
 */
public class Message {

	public static final String DEFAULT_SYSTEM = "EC";

	private String typeId;

	private String system = DEFAULT_SYSTEM;

	private String formatCode;

	private String subType;

	/**
	 * No default is set, so a new message has revision 0 until setRevision is called, for example
	 * with the value from an IRevisionNoRule.
	 */
	private int revision;

	private int priority;

	private boolean testFlag;

	// ReplyOnReference

	private String replyOnReference;

	private String messageDistributionNo;

	// Acknowledged
	private boolean acknowledged;

	/**
	 * Records whether acknowledged was set explicitly, so a false from getAcknowledged can be told
	 * apart from a value that was never set.
	 */
	private boolean isAckBypassed = false;

	private MessageHeader header = new MessageHeader();

	private Element body;

	// Extra fields
	private String remark;

	private String transmitStatus;

	private Collection attachments = new LinkedList();

	/**
	 * No default value of revision here.
	 *
	 * @throws DocumentException
	 */
	public Message() throws DocumentException {

	}

	public String getReplyOnReference() {
		return replyOnReference;
	}

	public void setReplyOnReference(String replyOnReference) {
		this.replyOnReference = replyOnReference;
	}

	public int getRevision() {
		return revision;
	}

	public void setRevision(int revision) {
		this.revision = revision;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public boolean getTestFlag() {
		return testFlag;
	}

	public void setTestFlag(boolean testFlag) {
		this.testFlag = testFlag;
	}

	public Element getBody() {
		return body;
	}

	public void setBody(Element body) {
		this.body = body;
	}

	/**
	 * Replaces any existing body with a new element named Body whose text is textMessage; the
	 * element is not attached to any document.
	 */
	public void setBody(String textMessage) {
		body = DocumentHelper.createElement("Body");
		body.setText(textMessage);
	}

	public MessageHeader getHeader() {
		return header;
	}

	public void setHeader(MessageHeader header) {
		this.header = header;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}

	public String getFormatCode() {
		return formatCode;
	}

	public void setFormatCode(String formatCode) {
		this.formatCode = formatCode;
	}

	public boolean getAcknowledged() {
		return acknowledged;
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
		isAckBypassed = true;
	}

	public boolean isAckBypassed() {
		return isAckBypassed;
	}

	/**
	 * Returns the live list, so changes made through it alter this message.
	 */
	public Collection getAttachments() {
		return attachments;
	}

	/**
	 * Appends every element of the given collection after the earlier attachments; a null
	 * collection throws NullPointerException.
	 */
	public void addAttachments(Collection attachments) {
		this.attachments.addAll(attachments);
	}

	public void addAttachment(IMessageAttachment attachment) {
		attachments.add(attachment);
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getTransmitStatus() {
		return transmitStatus;
	}

	public void setTransmitStatus(String transmitStatus) {
		this.transmitStatus = transmitStatus;
	}

	public void setMessageDistributionNo(String messageDistributionNo){
	  this.messageDistributionNo = messageDistributionNo;
	
	}
	
	public String getMessageDistributionNo(){
		  return this.messageDistributionNo;
		}
}
