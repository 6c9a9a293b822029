package com.ec.frmw.mhm.model.ejb.outbound;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;

/**
 * A <code>MessageDistribution</code> is an object that adds the usage of
 * distribution list and distribution before sending a message.
 *
 */
public interface IMessageDistribution {

	/**
	 * Add a message distribution list by using parameters and the default
	 * system distribution list.
	 *
	 * @param msg Message to use as reference for the variable text values
	 * @param parameters a map matching the search columns
	 * @throws RemoteException
	 * @throws DistributionListException
	 */
	void addDistributionList(Message msg, Map parameters)
			throws RemoteException, DistributionListException;

	/**
	 * Add a message distribution list by using the distributionCode.
	 *
	 * @param msg Message to use as reference for the variable text values
	 * @param distributionCode code referencing to a specific distribution list
	 * @throws RemoteException
	 * @throws DistributionListException
	 */
	void addDistributionList(Message msg, String distributionCode)
			throws RemoteException, DistributionListException;

	/**
	 * Add a message distribution list by using the distributionCode and
	 * parameters.
	 *
	 * @param msg Message to use as reference for the variable text values
	 * @param parameters a map matching the search columns
	 * @param distributionCode code referencing to a specific distribution list
	 * @throws RemoteException
	 * @throws DistributionListException
	 */
	void addDistributionList(Message msg, Map parameters, String distributionCode)
			throws RemoteException, DistributionListException;

	/**
	 * Sends the message with added communication partners. Uses the
	 * Send(Message), with a list of communication partner addresses as
	 * parameter
	 *
	 * @return The message no
	 * @throws MalformedMessageException
	 * @throws RemoteException
	 */
	int sendMessage(Message msg) throws MalformedMessageException,
			RemoteException;

	/**
	 * Sends an HEBUS message to an associate. The destination is derived from
	 * the recipient list. The message is sent immediately to a message broker.
	 *
	 * @param msg the HEBUS message
	 * @return The message no
	 * @throws MalformedMessageException
	 * @throws RemoteException
	 */
	int sendMessage(Message msg, Collection contactIDs) throws MalformedMessageException,
			RemoteException;
}
