package com.ec.frmw.mhm.model.ejb.outbound;

/**
 * Interface providing a method for validating outgoing messages.
 */
public interface IOutboundMessageValidator {

	/**
	 * All outgoing messages will be passed to this interface before being sent
	 * to a message broker. Can perhaps be used in a debug mode to ensure that
	 * all fields are present and correct. <br />
	 *
	 * If this method gets a message where the distribution list has not yet
	 * been included it is recommended to throw a
	 * <code>MalformedMessageException</code>.
	 *
	 * @throws MalformedMessageException
	 */
	void validateMessage(Message msg) throws MalformedMessageException;

}
