package com.ec.frmw.mhm.model.ejb.outbound;

/**
 * An implementation of this interface should return an appropriate revision no for
 * the proposed message.
 *
 */
public interface IRevisionNoRule {

	/**
	 * Return a revision number that is seen to be "next in line" for the
	 * proposed message. This method is called before a message is sent to the
	 * message broker, and if no value is presented via <code>Message</code> it
	 * is a good idea to have as a last check before delivery. 
	 * 
	 *
	 * @param msg the message to which we want to find a revision number
	 * @return the next revision number
	 * @throws RevisionNoException if there is a problem establishing the
	 *   next revision no
	 */
	public int getRevisionNumber(Message msg) throws RevisionNoException;
	
}
