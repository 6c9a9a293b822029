package com.ec.frmw.mhm.model.ejb.oracle.mailexchange;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.UserEventResponse;
import com.ec.eccore.util.resourcebundle.model.ejb.TextResourceHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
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
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class MessageMailerAction extends AbstractBusinessAction {
	
	@Override
	public Object execute(Connection conn) throws BusinessActionExecuteException {

		UserEventResponse response = new UserEventResponse();
		Connection mhmConn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		MessageBroker messageBroker=null;
		// Keyed by message ID, so a message with several SMTP addresses yields one entry per map
		// and one status update. A message can land in both maps if one of its addresses fails.
		Map okMessages = new HashMap();
		Map failedMessages = new HashMap();
	
		try {
			InitialContext ctx = new InitialContext();
			messageBroker = (MessageBroker) ctx.lookup(MessageBroker.JNDI_APP_NAME);
		} catch (EJBException | NamingException e) {
			log.error(e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		}
		
		try {
			
			// Get database connection
			mhmConn = ConnectionFactory.getMessageBrokerConnection();
			// Query all messages that are ready for delivery
			st = mhmConn.prepareStatement(
					 " select m.message_id "
					+"       , d.address "
					+"       , m.subject "
					+"  ,case when a.attachment_id is not null then"
					+"         EMPTY_CLOB()"
					+"    else m.message_original"
					+"     end as message_original "
					+"      , a.attachment_name "
					+"     , a.attachment "
					+"  from mhm_msg m, mhm_msg_att a, mhm_msg_dm d "
				  	+"  where m.message_id = d.message_id "
				  	+"    and a.attachment_id(+) = m.attachment_id "
				  	+"    and d.method = 'SMTP' "
				  	+"    and ( m.status = 'PREPARED' or m.status = 'ACCEPTED') "
					 );
        
			// When a row has an attachment the query returns an empty CLOB as the body, so that
			// mail carries an empty text part plus the file.
			rs =st.executeQuery();

			while (rs.next()) {
				String messageID = rs.getString("message_id");
				String address = rs.getString("address");
				String subject = rs.getString("subject");
				Clob msgClob = rs.getClob("message_original");
				String attachName = rs.getString("attachment_name");
				Blob attachment = rs.getBlob("attachment");
		      
				try {
					if (address == null) {
						throw new MessagingException("Delivery address is missing.");
					}
		         
					// Create email message
					MimeMessage m = new MimeMessage((Session) null);
					// From
		
					m.setFrom(getFromAddress(conn, TextResourceHelper.removeCRLF(messageID)));
					// To
					Address[] to = new InternetAddress[] { new InternetAddress(TextResourceHelper.removeCRLF(address)) };
					m.setRecipients(Message.RecipientType.TO, to);
					// Subject
					m.setSubject(TextResourceHelper.removeCRLF(subject), "UTF-8");
					// Sent date
					m.setSentDate(new Date());
		         
					// Create a multi-part to combine the parts
					MimeMultipart multipart = new MimeMultipart();
		         
					// Add message
					MimeBodyPart textPart = new MimeBodyPart();
		         
					StringWriter sw = new StringWriter();
					// A null or zero-length CLOB gives an empty text part. The CLOB is read fully in
					// 4096-char chunks until read returns -1.
					if (msgClob != null && msgClob.length() != 0){
						Reader reader = msgClob.getCharacterStream();
						int readBytes = 0;
						try{
							char[] chrbuff = new char[4096];
							while ((readBytes = reader.read(chrbuff)) >= 0)
								sw.write(chrbuff,0,readBytes);
							textPart.setText(sw.toString(),"UTF-8");
						} finally{
							if (reader != null) {
								reader.close();    // Close the character stream
							}
						}
					} else {
						// No content
						textPart.setText("");
					}
					multipart.addBodyPart(textPart);
		         
					// Add attachment
					if (attachName == null && attachment != null) {
						attachName = "attachment.txt";
					}
					// Naming examples: "data.pdf" keeps its name and its format is pdf.
					// "attachment" (ten chars) or "name." gets a looked-up or "txt" suffix. Names
					// of six chars or fewer without a usable extension become "<name>.txt".
					if (attachName != null && attachment != null) {
						// Check if the attachment name already contains the file format suffix
						boolean isFileformatIncluded = false;
						String fileFormat = "txt";
						// Add file format only if it is found and if it doesn't already exist in the file name.
						int extPos = attachName.lastIndexOf(".");
						if ((extPos >= 0) && (extPos < (attachName.length() - 1))) {
							fileFormat = attachName.substring(extPos + 1);
							isFileformatIncluded = true;
						} else if (attachName.length() > 6) {
							// Find file format
							PreparedStatement pstm = null;
							ResultSet rset = null;
							try {
								pstm = conn.prepareStatement("SELECT format FROM tv_report_generated WHERE report_no = ? AND status = 'GENERATED'");
								// For names longer than six characters, everything after the first
								// seven characters is read as an integer report number. A name
								// without one, or a missing GENERATED row, leaves the format as "txt".
								pstm.setInt(1, Integer.parseInt(attachName.substring(7).trim()));
								rset = pstm.executeQuery();
								if (rset.next()) {
									fileFormat = rset.getString("format");
								}
							} catch (NumberFormatException e) {
								// not a report number: the name keeps the "txt" suffix
							} finally {
								ConnectionFactory.cleanUp(pstm, rset);
							}
						}
		            
						// Construct the mimeBP of the attachment
						MimeBodyPart attachmentPart = new MimeBodyPart();
						// If attachment filename does not include the suffix, add it to the filename.
						if (!isFileformatIncluded) {
							attachName += "." + fileFormat;
						}
						if (log.isDebugEnabled()) {
							log.debug("Final attachment name: " + attachName);
						}
						attachmentPart.setFileName(TextResourceHelper.removeCRLF(attachName));
						DataSource source = new BLOBDataSource(attachName + "." + fileFormat, attachment, "application/octet-stream");
						attachmentPart.setDataHandler(new DataHandler(source));
		         
						// Add to multipart
						multipart.addBodyPart(attachmentPart);
					}
		         
					// Put parts in message
					m.setContent(multipart);
		         
		         
					// A send failure is recorded for this message only, and the loop goes on with
					// the next row.
					try {
						SMTPTransportBean transportBean = getSmtpTransportBean();
						transportBean.sendMail(m, to);
						okMessages.put(messageID, "Message sent OK");
					} catch (MessagingException e) {
						log.error(e.getMessage());
						failedMessages.put(messageID, e.getMessage());		
					}
				} catch (IOException | MessagingException e) {
					log.error(e.getMessage());
					failedMessages.put(messageID, e.getMessage());
				} finally {
					try {
						// Resources are freed whether or not the send succeeded. The free happens
						// in the finally so the next row starts clean.
						if (msgClob != null && msgClob.length() != 0) {
							msgClob.free(); // Release resource here
						}
					}finally {
						if (attachment != null) {
							attachment.free(); // Release resource here
						}
					}
				} 
			}
		} catch (ClassCastException | NamingException | SQLException | EJBException e) {
			log.error(e.getMessage(), e);
			throw new BusinessActionExecuteException(e.getMessage());
		} finally  {
			// Status updates run even when the query or loop throws, so messages already handled
			// are still marked. Errors from setMessageStatus are logged.
			ConnectionFactory.cleanUp(mhmConn, st, rs);
			Iterator it = okMessages.keySet().iterator();
			// Update the OK messages
			while(it.hasNext()) {
				String messageID=(String)it.next();
				try {
					messageBroker.setMessageStatus(messageID, "SENT", null);
				}  catch (MessageException | EJBException e) {
					log.error("Could not set status SENT on message " + messageID + ": " + e.getMessage(), e);
				}
			}
			// ERROR updates run after SENT updates, so a message found in both maps ends as ERROR.
			it = failedMessages.keySet().iterator();
			// Update the failed messages
			while(it.hasNext()) {
				String messageID=(String)it.next();
				try {
					messageBroker.setMessageStatus(messageID, "ERROR", (String)failedMessages.get(messageID));
				}  catch (MessageException | EJBException e) {
					log.error("Could not set status ERROR on message " + messageID + ": " + e.getMessage(), e);
				}
			}
		}
		// Counts are distinct message IDs, not rows or addresses.
		response.setText("Mails sent: " + okMessages.size() + "\nMails failed: " + failedMessages.size());
		return response;
	}

	/**
	 * Returns null if the JNDI lookup fails; the failure is only logged.
	 */
	private SMTPTransportBean getSmtpTransportBean() {
		InitialContext init = null;
		SMTPTransportBean bean = null;
		try {
			init = new InitialContext();
			bean = (SMTPTransportBean) init.lookup(SMTPTransportBean.JNDI_GLOBAL_NAME);
		} catch (NamingException e) {
			log.error("Failed to lookup " + SMTPTransportBean.JNDI_GLOBAL_NAME, e);
		}
		return bean;
	}
	
	/**
	 * Looks up the sender contact through the message type definition. Returns null when there is
	 * no row or when either email or name is null. If several rows match, the last one read wins.
	 */
	public InternetAddress getFromAddress(Connection conn, String messageId) throws SQLException, UnsupportedEncodingException {
		
		InternetAddress ia = null;
		ResultSet rs = null;
		String email = null;
		String name = null;
		
		String sql = " SELECT mc.DELIVERY_ADDRESS as EMAIL " + 
				"      , mc.NAME  as NAME " +
				"    FROM OV_MESSAGE_DEFINITION md " + 
				"      , mhm_MSG m " + 
				"      , OV_MESSAGE_CONTACT mc " + 
				"  WHERE m.MESSAGE_ID = ? " + 
				"    AND md.CODE = m.MSG_TYPE " + 
				"    AND md.COMPANY_CONTACT_ID = mc.OBJECT_ID ";
		
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, messageId);
			rs = ps.executeQuery();
	
			while(rs.next()){
				email = rs.getString("EMAIL");
				name = rs.getString("NAME");
			}
		} finally {
			ConnectionFactory.cleanUp(ps, rs);
		}
		
		if(email != null && name != null){
			ia = new InternetAddress(email, name);
		}
		
		return ia;
	}
	
}
