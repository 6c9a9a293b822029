package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.frmw.mhm.model.ejb.MessageException;

/**
 * Exception thrown when a distribution list action is not successful.
 *
 */
public class DistributionListException extends MessageException {

	/**
	 * Constructors only forward to MessageException, so handlers for that type also catch this.
	 */
	public DistributionListException() {}

	public DistributionListException(String message) {
		super(message);
	}

	public DistributionListException(String message, Throwable cause) {
		super(message, cause);
	}

	public DistributionListException(Throwable cause) {
		super(cause);
	}
}
