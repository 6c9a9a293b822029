/*
 * Sends a prepared JavaMail message over SMTP from a stateless bean that only callers in the WEB
 * role may call. Each sendMail call takes a new transport from the injected mail session,
 * connects, sends to the given addresses and closes the transport even when sending fails.
 */
package com.ec.frmw.mhm.model.ejb.oracle.mailexchange;

import javax.annotation.Resource;
import javax.annotation.security.RolesAllowed;
import javax.ejb.Stateless;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.log4j.Logger;

@Stateless
@RolesAllowed({ "WEB" })
public class SMTPTransportBean {

	public static final String JNDI_GLOBAL_NAME = "java:global/ec-app/frmw-mhm/" + SMTPTransportBean.class.getSimpleName();

	public static final String JNDI_APP_NAME = "java:app/frmw-mhm/" + SMTPTransportBean.class.getSimpleName();

	public static final String JNDI_MODULE_NAME = "java:module/" + SMTPTransportBean.class.getSimpleName();

	
	// The container injects this session from the named mail resource, and the no-argument
	// connect() below takes its host and login settings from that session's configuration.
	@Resource(lookup = "java:jboss/mail/ECMHMMail")
	private Session session;
	
	private static final Logger log = Logger.getLogger(SMTPTransportBean.class);
	
	public void sendMail(Message m, Address[] addresses) throws MessagingException {

		log.debug("Sending mail with SMTPTransportBean");
		Transport transport = session.getTransport("smtp");
		transport.connect();
		try {
			// Send message
			transport.sendMessage(m, addresses);
		} finally {
			transport.close();
		}
	}
}
