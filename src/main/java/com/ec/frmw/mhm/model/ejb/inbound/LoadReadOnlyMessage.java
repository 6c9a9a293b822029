package com.ec.frmw.mhm.model.ejb.inbound;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * Loader for messages that are kept for reference only. Loading such a
 * message performs no work apart from logging.
 * 
 */
public class LoadReadOnlyMessage extends AbstractMessageLoader {
	private static final Logger log = Logger.getLogger(LoadReadOnlyMessage.class);
	/**
	 * @param messageNo
	 *            the message number of the message being processed.
	 * @throws MessageLoadException
	 *             if anything goes amiss.
	 */
	public LoadReadOnlyMessage(String messageNo) throws MessageLoadException {
		super(messageNo);
	}
	
	/**
	 * Performs no loading; only logs at debug level.
	 */
	@Override
	public void load(Connection conn) throws MessageLoadException {
		// Nothing is read or written through conn, so loading always succeeds once the constructor
		// has returned.
		if (log.isDebugEnabled())
			log.debug("A read only message was marked as read");
	}

}
