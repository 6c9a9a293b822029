/*
 * Home interface for finding the entity bean, either one object by primary key or all objects
 * matching a code, class name and timestamp.
 */
package com.ec.frmw.mhm.model.ejb.util;

import java.rmi.RemoteException;
import java.util.Collection;

import javax.ejb.EJBHome;
import javax.ejb.FinderException;

public interface ECObjectEntityHome extends EJBHome {
	public ECObjectEntity findByPrimaryKey(ECObjectEntityPK pk)
			throws FinderException, RemoteException;

	public java.util.Collection findByObjectCode(String className, String objectCode, String date)
			throws FinderException, RemoteException;
}
