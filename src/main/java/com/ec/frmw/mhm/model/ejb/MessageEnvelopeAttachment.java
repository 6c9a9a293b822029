package com.ec.frmw.mhm.model.ejb;

import java.io.Serializable;

/**
 * An attachment travelling with a MessageEnvelope: its file name and content.
 */
public class MessageEnvelopeAttachment implements Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;

	private byte[] content;

	public MessageEnvelopeAttachment(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getContent() {
		return content;
	}
}
