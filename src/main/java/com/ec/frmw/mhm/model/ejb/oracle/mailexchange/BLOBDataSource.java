/*
 * Exposes one database BLOB as a read-only DataSource for mail: each getInputStream call asks the
 * Blob for its binary stream, and every write attempt fails.
 */
package com.ec.frmw.mhm.model.ejb.oracle.mailexchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import javax.activation.DataSource;

/**
 * A read-only mail data source over a database BLOB.
 */
public class BLOBDataSource implements DataSource {

	private String name;

	private Blob blob;

	private String contentType;

	public BLOBDataSource(String name, Blob blob, String contentType) {
		this.name = name;
		this.blob = blob;
		this.contentType = contentType;
	}

	public InputStream getInputStream() throws IOException {
		// DataSource lets this method throw only IOException, so a SQLException from the Blob is
		// wrapped with the attachment name in the message and kept as the cause.
		try {
			return blob.getBinaryStream();
		} catch (SQLException e) {
			throw new IOException("Could not read attachment " + name + ": " + e.getMessage(), e);
		}
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("BLOBDataSource is read-only");
	}

	public String getContentType() {
		return contentType;
	}

	public String getName() {
		return name;
	}
}
