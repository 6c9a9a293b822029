/*
 * Read-only view of an object's class name, code and ID, callable remotely.
 */
package com.ec.frmw.mhm.model.ejb.util;

import java.rmi.RemoteException;

public interface IECObject {

	public String getClassName() throws RemoteException;

	public String getObjectCode() throws RemoteException;

	public String getObjectID() throws RemoteException;
}
