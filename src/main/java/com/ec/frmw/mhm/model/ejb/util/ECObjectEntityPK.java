package com.ec.frmw.mhm.model.ejb.util;

import com.ec.eccore.util.session.ECSessionContext;

import java.io.Serializable;

public class ECObjectEntityPK implements Serializable {

	private String objectID;
	private String system;

	public ECObjectEntityPK(String objectID) {
		// The system name is captured from the session context at construction.
		system = ECSessionContext.getSystemName();
		this.objectID = objectID;
	}

	/**
	 * Shows only objectID, not system.
	 */
	public String toString() {
		return "[" + objectID + "]";
	}

	public String getObjectID() {
		return objectID;
	}

	public String getSystem() {
		return system;
	}
}
