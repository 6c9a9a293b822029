/*
 * Sends e-mails for the rows of z_msg_out that are queued for SMTP delivery, then records each
 * result through the MessageBroker bean. The caller's connection is used only to look up report
 * formats. A separate message-broker connection supplies the message rows. Each row becomes a MIME
 * message with one plain-text part and at most one attachment part, and is sent with the
 * container's mail session. Outcomes are collected in two maps while the rows are read, and
 * statuses are written only afterwards, in the finally block, once the query resources are closed.
 */
package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.oracle.mailexchange.BLOBDataSource;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.ejb.EJBException;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

/**
 * This action sends prepared e-mail messages found in the z_msg_out table and afterwards sets
 * their status to SENT or ERROR. <br>
 * <b>Note:</b>
 * <ul>
 * <li> This is a mockup action that should be used as a template for a mail action
 * <li> This implementation only allows for one attachment per message
 * </ul>
 * 
 */
public class MessageMailerMockupAction extends AbstractBusinessAction {

	/**
	 * Returns a UserEventResponse whose text holds the two counts. Any lookup or database failure
	 * is rethrown as BusinessActionExecuteException.
	 */
	public Object execute(Connection conn) throws BusinessActionExecuteException {
		UserEventResponse response = new UserEventResponse();
		Connection mhmConn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		MessageBroker messageBroker = null;
		// Both maps are keyed by message_id, and failedMessages also holds the error text. A
		// repeated id keeps only its last entry.
		Map okMessages = new HashMap();
		Map failedMessages = new HashMap();
		
		// Get an enterprise java bean of type MessageBroker
		try {
			// The broker is looked up outside the main try, so a lookup failure throws before the
			// finally block that calls messageBroker can run with a null reference.
			InitialContext ctx = new InitialContext();
			messageBroker = (MessageBroker) ctx.lookup(MessageBroker.JNDI_APP_NAME);
		} catch (EJBException e) {
			log.error(e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		} catch (NamingException e) {
			log.error(e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		}
		
		try {
			// initialize mailer
			Object object = new InitialContext().lookup("java:Mail");
			// If the JNDI object is not a Session, the narrow throws ClassCastException, which the
			// outer catch turns into BusinessActionExecuteException.
			Session session = (Session) PortableRemoteObject.narrow(object, Session.class);
			
			// get database connection and statement
			mhmConn = ConnectionFactory.getMessageBrokerConnection();
			// Only rows with delivery_method_1 'SMTP' and status 'PREPARED' are picked up, so rows
			// already marked SENT or ERROR are not resent on the next run.
			st = mhmConn.prepareStatement(
				"select t.message_id, t.delivery_address_1, t.subject, t.message_converted, t.attachment_name, t.attachment  from z_msg_out t where t.delivery_method_1 = 'SMTP' and t.status = 'PREPARED'");
			rs = st.executeQuery();
			
			// loop all messages
			while (rs.next()) {
				String messageID = rs.getString("message_id");
				String address = rs.getString("delivery_address_1");
				String subject = rs.getString("subject");
				Clob msgClob = rs.getClob("message_converted");
				String attachName = rs.getString("attachment_name");
				Blob attachment = rs.getBlob("attachment");
				if (log.isDebugEnabled()) {
					log.debug("Preparing to send message"); 
					log.debug("\tMessage id : " + messageID);
					log.debug("\tAddress  ..: " + address);
					log.debug("\tSubject  ..: " + subject);
					log.debug("\tAttachment : " + attachName);
				}
				try {
					
					// create a sender message
					if (address == null) {
						// A null address is raised as MessagingException, so the row is recorded
						// in failedMessages with this text and the loop moves on.
						throw new MessagingException("Delivery address is missing.");
					}
					MimeMessage m = new MimeMessage(session);
					// With no argument, setFrom takes the sender address from the mail session's
					// properties.
					m.setFrom();
					Address[] to = { new InternetAddress(address) };
					m.setRecipients(Message.RecipientType.TO, to);
					m.setSubject(subject);
					m.setSentDate(new Date());
					MimeMultipart multipart = new MimeMultipart();
					MimeBodyPart textPart = new MimeBodyPart();
					
					// Read the clob stream into a string; a null body is an empty text
					StringWriter sw = new StringWriter();
					Reader reader = msgClob == null ? new StringReader("") : msgClob.getCharacterStream();
					int readBytes = 0;
					try {
						char[] chrbuff = new char[4096];
						// Reads in 4096-char chunks until read returns -1. A 10000-char body is
						// copied as 4096 + 4096 + 1808 chars.
						while ((readBytes = reader.read(chrbuff)) >= 0) {
							sw.write(chrbuff, 0, readBytes);
						}
						textPart.setText(sw.toString());
					} finally {
						if (reader != null)  {
							reader.close();
						}
					}
					
					// Add plain text body part
					multipart.addBodyPart(textPart);
					
					// An attachment with no name gets the default name attachment.txt, which then
					// takes the extension branch below.
					if (attachName == null && attachment != null) {
						attachName = "attachment.txt";
					}
					// Add attachment body part
					if (attachName != null && attachment != null) {
						boolean isFileformatIncluded = false;
						String fileFormat = "txt";
						// Example: "data.csv" gives extPos 4, so the format is "csv" and the name
						// is kept. "file." has its dot in the last position, so it is treated as
						// having no extension.
						int extPos = attachName.lastIndexOf(".");
						if (extPos >= 0 && extPos < attachName.length() - 1) {
							fileFormat = attachName.substring(extPos + 1);
							isFileformatIncluded = true;
						} else if (attachName.length() > 6) {
							// retrieve the format
							PreparedStatement pstm = null;
							ResultSet rset = null;
							try {
								// A name longer than six chars with no extension has its text from
								// index 7 on parsed as a report number, using the caller's conn.
								// Example: "REPORT_42" gives 42. A 7-char name leaves "", which
								// fails to parse, so the format stays "txt".
								pstm = conn.prepareStatement(
									"SELECT format FROM tv_report_generated WHERE report_no = ? AND status = 'GENERATED'");
								pstm.setInt(1, Integer.parseInt(attachName.substring(7).trim()));
								rset = pstm.executeQuery();
								if (rset.next()) {
									fileFormat = rset.getString("format");
								}
							} catch (NumberFormatException e) {
								// not a report number: the format stays "txt"
							} finally {
								ConnectionFactory.cleanUp(pstm, rset);
							}
						}
						MimeBodyPart attachmentPart = new MimeBodyPart();
						if (!isFileformatIncluded) {
							// Example: "REPORT_42" with format "pdf" becomes "REPORT_42.pdf", and
							// an unmatched number gives "REPORT_42.txt".
							attachName = attachName + "." + fileFormat;
						}
						if (log.isDebugEnabled()) {
							log.debug("Final attachment name: " + attachName);
						}
						attachmentPart.setFileName(attachName);
						// The BLOB is wrapped in a DataSource with the generic binary content
						// type, so the mail client gets no type beyond the file name extension.
						DataSource source = new BLOBDataSource(
							attachName, attachment, "application/octet-stream");
						attachmentPart.setDataHandler(new DataHandler(source));
						multipart.addBodyPart(attachmentPart);
					}
					// Complete mail message
					m.setContent(multipart);
					try {
						
						// send the e-mail
						Transport.send(m);
						// Recorded only after Transport.send returns. A send failure caught just
						// below is logged and goes into neither map, so that row keeps its current
						// status.
						okMessages.put(messageID, "Message sent OK");
					} catch (MessagingException me) {
						log.error(me.getMessage());

						// ************************************************************************
						// TODO: Here is the exception if the send is not succesful. Use this 
						//  exception to change messageStatus to ERROR, if that is what you want.
						// ************************************************************************
					}
				} catch (IOException ioe) {
					// Raised while reading the message CLOB stream, and recorded as a failure for
					// this row only.
					log.error(ioe.getMessage());
					failedMessages.put(messageID, ioe.getMessage());
				} catch (MessagingException me) {
					log.error(me.getMessage());
					failedMessages.put(messageID, me.getMessage());
				} finally {
					// The nested finally frees the attachment BLOB even if freeing the CLOB
					// throws.
					try {
						if (msgClob != null) {
							msgClob.free();
						}
					} finally {
						if (attachment != null) {
							attachment.free();
						}
					}
				}
			}
		} catch (ClassCastException cce) {
			log.error(cce.getMessage(), cce);
			throw new BusinessActionExecuteException(cce.getMessage());
		} catch (NamingException ne) {
			log.error(ne.getMessage(), ne);
			throw new BusinessActionExecuteException(ne.getMessage());
		} catch (SQLException sqle) {
			log.error(sqle.getMessage(), sqle);
			throw new BusinessActionExecuteException(sqle.getMessage());
		} catch (EJBException eje) {
			log.error(eje.getMessage(), eje);
			throw new BusinessActionExecuteException(eje.getMessage());
		} finally {
			// This block runs on both normal and exceptional exit. Rows already handled before an
			// exception still get their status written, and the message-broker connection is
			// closed before the updates.
			ConnectionFactory.cleanUp(mhmConn, st, rs);
			
			// Update status for the messages that have been sent successfully
			Iterator it = okMessages.keySet().iterator();
			while (it.hasNext()) {
				String messageID = (String)it.next();
				try {
					if (log.isDebugEnabled()) {
						log.debug("Setting status on message " + messageID + " to " + "SENT");
					}
					// A failed status update is logged and does not stop the remaining updates.
					messageBroker.setMessageStatus(
						messageID, "SENT", null);
				} catch (MessageException me) {
					log.error("Got an exception setting message status: " + me.getMessage(), me);
				} catch (EJBException ejbe) {
					log.error("Got an exception setting message status: " + ejbe.getMessage(), ejbe);
				}
			}			
			
			// Update status for failed messages
			it = failedMessages.keySet().iterator();
			while (it.hasNext()) {
				String messageID = (String)it.next();
				try {
					if (log.isDebugEnabled()) {
						log.debug("Setting status on message " + messageID + " to " + "ERROR");
					}
					// Unlike the SENT update, which passes null, the ERROR update passes the
					// stored error text as the status remark.
					messageBroker.setMessageStatus(
						messageID, 
						"ERROR", 
						(String)failedMessages.get(messageID)
					);
				} catch (MessageException me) {
					log.error("Got an exception setting message status: " + me.getMessage(), me);
				} catch (EJBException ejbe) {
					log.error("Got an exception setting message status: " + ejbe.getMessage(), ejbe);
				}
			}
		}
		// Counts only the rows that were marked: a message whose Transport.send failed is in
		// neither number.
		response.setText("Mails sendt: " + okMessages.size() + "\nMails failed: " + failedMessages.size());
		return response;
		
	}
	
}
