// Stand-in for the host framework's session context: the caller logged in to the container, and the system reference.
package com.ec.eccore.util.session;

import com.ec.eccore.util.customise.model.ejb.CustomiseMgr;

import java.security.Principal;

import org.apache.openejb.loader.SystemInstance;
import org.apache.openejb.spi.SecurityService;

public class ECSessionContext {

	public static String getUserId() {
		SecurityService security = SystemInstance.get().getComponent(SecurityService.class);
		Principal caller = security == null ? null : security.getCallerPrincipal();
		return caller == null ? null : caller.getName();
	}

	public static String getSystemName() {
		return CustomiseMgr.getSetting("/com/ec/frmw/mhm/EC_SYSTEM_REF");
	}
}
