/*
 * Component interface combining the IECObject getters with EJBObject for clients.
 */
package com.ec.frmw.mhm.model.ejb.util;

import javax.ejb.EJBObject;

public interface ECObjectEntity extends IECObject, EJBObject {

}
