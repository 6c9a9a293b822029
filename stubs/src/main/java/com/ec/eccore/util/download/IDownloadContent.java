// Stand-in for the host framework's download content, which its download servlet streams.
package com.ec.eccore.util.download;

import java.io.InputStream;
import java.util.Map;

public interface IDownloadContent {

	void init(Map parameterMap) throws DownloadContentException;

	InputStream getInputStream() throws DownloadContentException;

	String getContentType() throws DownloadContentException;

	String getContentDisposition() throws DownloadContentException;

	void cleanup();
}
