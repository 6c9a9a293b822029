// Stand-in for the host framework's base of business actions, which its controller inits and executes.
package com.ec.eccore.controller.event;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;

import java.rmi.RemoteException;
import java.sql.Connection;

import org.apache.log4j.Logger;
import org.dom4j.Element;

public abstract class AbstractBusinessAction {

	protected Logger log = Logger.getLogger(getClass());

	protected UserEvent userEvent;

	protected Element screenArgXML;

	public void init(UserEvent userEvent) throws UnableToMakeBusinessAction {
		this.userEvent = userEvent;
		this.screenArgXML = userEvent.getScreenArgs();
	}

	public abstract Object execute(Connection conn) throws BusinessActionExecuteException;

	public UserEvent getUserEvent() {
		return userEvent;
	}

	/** The host reads the screen configuration remotely. */
	public Element getScreenArgXML() throws RemoteException {
		return screenArgXML;
	}

	public Logger getLogger() {
		return log;
	}
}
