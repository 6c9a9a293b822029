package com.ec.frmw.mhm.model.ejb.outbound;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URLConnection;

/**
 * A message attachment held in memory. The MIME type follows the file name's extension.
 */
public class MessageAttachment implements IMessageAttachment, Serializable {

	private static final long serialVersionUID = 1L;

	private String fileName;

	private byte[] content;

	public MessageAttachment(String fileName, byte[] content) {
		this.fileName = fileName;
		this.content = content;
	}

	public String getMimeType() {
		String mimeType = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
		return mimeType == null ? "application/octet-stream" : mimeType;
	}

	public String getFileName() {
		return fileName;
	}

	public byte[] getBlob() {
		return content;
	}

	public InputStream getInputStream() {
		return new ByteArrayInputStream(content == null ? new byte[0] : content);
	}

	public void close() throws IOException {
		// The content is in memory: nothing to release.
	}
}
