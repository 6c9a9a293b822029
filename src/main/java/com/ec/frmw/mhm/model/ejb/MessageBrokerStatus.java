package com.ec.frmw.mhm.model.ejb;

/**
 * This class represents one central set of status codes to be shared between
 * outbound and inbound messages.
 */
public final class MessageBrokerStatus {

	/* Inbound message status codes
	 */
	public static final String INBOUND_PENDING 					= "PENDING";
	public static final String INBOUND_ACCEPTED					= "ACCEPTED";
	public static final String INBOUND_ERROR 					= "ERROR";
	public static final String INBOUND_ACKNOWLEDGED_ERROR		= "ACKNOWLEDGEDERROR";
	public static final String INBOUND_NOT_LOADED				= "NOTLOADED";
    public static final String INBOUND_ACKNOWLEDGED_NOT_LOADED  = "ACKNOWLEDGEDNOTLOADED";
	public static final String INBOUND_QUEUED 					= "QUEUED";
	public static final String INBOUND_PROCESSED				= "PROCESSED";
	public static final String INBOUND_REJECTED					= "REJECTED";

	/* Outbound message status codes
	 */
	public static final String OUTBOUND_PREPARED                = "PREPARED";
    /**
     * ACCEPTED, PENDING, ERROR and ACKNOWLEDGEDERROR have the same values for inbound and outbound
     * messages, so a stored status alone does not tell which direction a message has.
     */
    public static final String OUTBOUND_ACCEPTED                = "ACCEPTED";
    public static final String OUTBOUND_PENDING                 = "PENDING";
    public static final String OUTBOUND_SENT                    = "SENT";
    public static final String OUTBOUND_ERROR                   = "ERROR";
    public static final String OUTBOUND_ACKNOWLEDGED_ERROR      = "ACKNOWLEDGEDERROR";
}
