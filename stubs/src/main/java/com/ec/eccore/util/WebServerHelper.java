// Stand-in for the host framework's web server address (the setting web.server.url).
package com.ec.eccore.util;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;

public class WebServerHelper {

	public static String getWebServerURL() {
		return CustomiseMgr.getSetting("web.server.url");
	}
}
