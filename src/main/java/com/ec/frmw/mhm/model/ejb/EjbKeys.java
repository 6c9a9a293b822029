package com.ec.frmw.mhm.model.ejb;

/**
 * The purpose of this class is to centralize EJB-related keys which are
 * used to lookup EJBs. These keys are declared as constants in this class.
 */
public class EjbKeys {

    /**
     * The EJB service name, and the key to use when looking up the message distribution EJB
     */
    public static final String MESSAGE_DISTRIBUTION = "com.ec.frmw.mhm.MessageDistribution";


    /**
     * The EJB service name, and the key to use when looking up the message broker EJB
     */
    public static final String MESSAGE_BROKER = "com.ec.frmw.mhm.MessageBroker";

    /**
     * The EJB Service name and jndi address for ECObjectEntity.
     */
    public static final String EC_OBJECT = "com.ec.frmw.mhm.ECObjectEntity";
}
