// Stand-in for the host framework's failure of a download content.
package com.ec.eccore.util.download;

public class DownloadContentException extends Exception {

	private static final long serialVersionUID = 1L;

	public DownloadContentException(String message) {
		super(message);
	}

	public DownloadContentException(String message, Throwable cause) {
		super(message, cause);
	}
}
