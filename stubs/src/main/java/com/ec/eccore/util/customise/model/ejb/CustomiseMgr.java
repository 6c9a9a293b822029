// Stand-in for the host framework's system settings manager: values from host.properties, each overridable with -D.
package com.ec.eccore.util.customise.model.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.naming.NamingException;

public class CustomiseMgr {

	private static final Properties settings = new Properties();

	static {
		try (InputStream in = CustomiseMgr.class.getResourceAsStream("/host.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("host.properties not readable", e);
		}
	}

	/** The setting's value: a system property of that name wins over the file. */
	public static String getSetting(String key) {
		return System.getProperty(key, settings.getProperty(key));
	}

	public static CustomiseView getCustomiseView() throws NamingException {
		return new CustomiseView();
	}
}
