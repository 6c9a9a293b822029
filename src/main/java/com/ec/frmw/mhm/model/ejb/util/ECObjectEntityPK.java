/*
 * Primary key for an object: its ID plus the system name read from the session context when the
 * key is built. Equality and hash use both parts, so the same ID under two systems gives two
 * different keys, while toString shows only the ID.
 */
package com.ec.frmw.mhm.model.ejb.util;

import com.ec.eccore.util.session.ECSessionContext;

import java.io.Serializable;
import java.util.Objects;

public class ECObjectEntityPK implements Serializable {

	private String objectID;
	private String system;

	public ECObjectEntityPK(String objectID) {
		system = ECSessionContext.getSystemName();
		this.objectID = objectID;
	}

	public String toString() {
		return "[" + objectID + "]";
	}

	/**
	 * Keys of the same object in the same system are equal.
	 */
	public boolean equals(Object other) {
		return other instanceof ECObjectEntityPK && Objects.equals(objectID, ((ECObjectEntityPK) other).objectID)
				&& Objects.equals(system, ((ECObjectEntityPK) other).system);
	}

	public int hashCode() {
		return Objects.hash(objectID, system);
	}

	public String getObjectID() {
		return objectID;
	}

	public String getSystem() {
		return system;
	}
}
