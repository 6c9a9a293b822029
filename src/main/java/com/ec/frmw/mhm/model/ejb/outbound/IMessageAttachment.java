package com.ec.frmw.mhm.model.ejb.outbound;

import java.io.Closeable;
import java.io.InputStream;

/**
 * Interface for message attachments
 *
 */
public interface IMessageAttachment extends Closeable {

	/**
	 * Get the MIME type for this attachment
	 * @return the mime type
	 */
	public String getMimeType();
	
	/**
	 * Get the file name
	 * @return file name
	 */
	public String getFileName();
	
	/**
	 * Get a BLOB representing the content of this attachment
	 * @return blob
	 */
	public byte[] getBlob();
	
	/**
	 * Get an input stream for reading the attachment
	 */
	public InputStream getInputStream();
	
}
