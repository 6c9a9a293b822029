/*
 * Signals that a requested distribution list could not be found; it extends
 * DistributionListException, so callers catching that type also catch this one.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

/**
 * Thrown when a distribution list could not be found.
 *
 */
public class DistributionListNotFoundException extends DistributionListException {
	
	
	public DistributionListNotFoundException() {}

	public DistributionListNotFoundException(String message) {
		super(message);
	}

	public DistributionListNotFoundException(String message, Throwable cause) {
		super(message, cause);
	}

	public DistributionListNotFoundException(Throwable cause) {
		super(cause);
	}

}
