// Stand-in for the host framework's view of the system settings.
package com.ec.eccore.util.customise.model.ejb;

import javax.ejb.FinderException;

public class CustomiseView {

	public CustomiseProperty getProperty(String key) throws FinderException {
		String value = CustomiseMgr.getSetting(key);
		if (value == null) {
			throw new FinderException("No system setting " + key);
		}
		return new CustomiseProperty(value);
	}
}
