// Stand-in for the host framework's base of download contents.
package com.ec.eccore.util.download;

public abstract class AbstractDownloadContent implements IDownloadContent {
}
