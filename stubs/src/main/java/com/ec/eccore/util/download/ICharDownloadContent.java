// Stand-in for the host framework's download content that the servlet reads as characters.
package com.ec.eccore.util.download;

import java.io.Reader;

public interface ICharDownloadContent extends IDownloadContent {

	Reader getReader() throws DownloadContentException;
}
