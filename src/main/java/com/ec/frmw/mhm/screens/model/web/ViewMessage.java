/*
 * Builds downloadable content for viewing a message, using a message broker looked up through
 * JNDI. init decodes the request parameters, picks which broker call to make from the screen and
 * message type, and stores either message text or an attachment. The other methods derive the
 * stream, content type and disposition from whichever one was stored. When neither is set, a fixed
 * placeholder text is stored, so the text branches always have a string. cleanup closes the
 * attachment if one was loaded.
 */
package com.ec.frmw.mhm.screens.model.web;

import com.ec.eccore.util.download.AbstractDownloadContent;
import com.ec.eccore.util.download.DownloadContentException;
import com.ec.eccore.util.security.validation.ValidationException;
import com.ec.eccore.util.security.validation.ValidationHelper;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageException;
import com.ec.frmw.mhm.model.ejb.outbound.MessageAttachment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ViewMessage extends AbstractDownloadContent {

	private static final Logger log = Logger.getLogger(ViewMessage.class);

	public static final String MESSAGE_SCREEN = "SCREEN";
	public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
	public static final String MESSAGE_TYPE_ORIGINAL = "ORIGINAL";
	public static final String MESSAGE_ID = "MESSAGE_ID";
	public static final String MESSAGE_DIRECTION = "DIRECTION";
	public static final String MESSAGE_DIRECTION_OUT = "OUTBOUND";

	/**
	 * The direction defaults to inbound when the direction parameter is missing or empty.
	 */
	private boolean isInbound = true;
	private String messageType = null;
	private boolean isOriginal = false;
	private String screen = null;
	private String messageId = null;
	private String outTxt = null;
	private MessageAttachment outAttachment = null;
	private MessageBroker messageBroker = null;

	@Override
	public void init(Map parameterMap) throws DownloadContentException {

		String msgDirection = (String)parameterMap.get(MESSAGE_DIRECTION);
		// A non-empty value counts as outbound when it is a case-sensitive prefix of OUTBOUND. So
		// O, OUT and OUTBOUND select outbound, while IN or lowercase out stay inbound.
		if (msgDirection!=null && msgDirection.length()>0){
			isInbound = !MESSAGE_DIRECTION_OUT.startsWith(msgDirection);
		}

		messageType = (String)parameterMap.get(MESSAGE_TYPE);
		// This uses the same prefix rule and length check: "O" or "ORIG" select the original. It is
		// case-sensitive, unlike the "LOG" and "ATTACHMENT" checks.
		isOriginal = (messageType!=null && messageType.length()>0 && MESSAGE_TYPE_ORIGINAL.startsWith(messageType));

		screen = (String)parameterMap.get(MESSAGE_SCREEN);
		messageId = (String)parameterMap.get(MESSAGE_ID);

		if(log.isDebugEnabled()) {
			log.debug("Is inbound : " + isInbound);
			log.debug("Is original: " + isOriginal);
		}

		try {

			// The broker is looked up on every init, and a lookup failure is rethrown as
			// DownloadContentException.
			messageBroker = (MessageBroker)InitialContext.doLookup(MessageBroker.JNDI_APP_NAME);

			// Screen names are compared case-insensitively. A null or unrecognised screen reaches
			// the final else and raises DownloadContentException.
			if("ALERT".equalsIgnoreCase(screen)){

				if("LOG".equalsIgnoreCase(messageType)){
					outTxt = messageBroker.journalGetMessageLog(messageId);
				}else{
					if(isOriginal){
						outTxt = messageBroker.getOriginalMessage(messageId);
					}else{
						outTxt = messageBroker.getConvertedMessage(messageId);
					}
				}

			}else if("INCOMING".equalsIgnoreCase(screen)){

				if(isOriginal){
					outTxt = messageBroker.getOriginalMessage(messageId);
				}else{
					outTxt = messageBroker.getConvertedMessage(messageId);
				}

			}else if("JOURNAL".equalsIgnoreCase(screen)){

				if("LOG".equalsIgnoreCase(messageType)){
					outTxt = messageBroker.journalGetMessageLog(messageId);
				}else if("ATTACHMENT".equalsIgnoreCase(messageType)){
					outAttachment = messageBroker.journalGetMessageAttachment(messageId);
				}else{
					if(isOriginal){
						outTxt = messageBroker.getOriginalMessage(messageId);
					}else{
						outTxt = messageBroker.getConvertedMessage(messageId);
					}
				}

			}else{
				throw new DownloadContentException("SCREEN parameter unknown [" + screen + "]");
			}

		}catch(EJBException|MessageException|NamingException e){
			throw new DownloadContentException("Error in ViewMessage: " + e.toString(), e);
		}

		if(outAttachment==null && outTxt==null){
			outTxt = "No data found.";
		}

	}

	@Override
	public InputStream getInputStream() throws DownloadContentException {

		try {
			if(outAttachment!=null){
				byte[] content = outAttachment.getBlob();
				// A missing or empty byte array means the content is served from the attachment's
				// own stream instead.
				if(content==null || content.length==0){
					return outAttachment.getInputStream();
				}else{
					return new ByteArrayInputStream(content);
				}
			}else{
				// Text is encoded as UTF-8, which matches the charset declared in getContentType.
				return new ByteArrayInputStream(outTxt.getBytes("UTF-8"));
			}
		}catch (UnsupportedEncodingException ex) {
			throw new DownloadContentException( "Error in ViewMessage: " + ex.toString(), ex);
		}
	}

	@Override
	public String getContentType() throws DownloadContentException {
		// Attachment MIME types pass through the validation helper. Text is typed as XML only when
		// it starts with <?xml, optionally after one space; otherwise it is plain text.
		if(outAttachment!=null){
			try{
				return ValidationHelper.getValidatedContentType("ViewMessage", outAttachment.getMimeType());
			}catch (ValidationException ex) {
				throw new DownloadContentException( "Error in ViewMessage: " + ex.toString(), ex);
			}
		}else if(outTxt.startsWith("<?xml") || outTxt.startsWith(" <?xml")){
			return "text/xml;charset=utf-8";
		}else{
			return "text/plain;charset=utf-8";
		}
	}

	@Override
	public String getContentDisposition() throws DownloadContentException {
		if(outAttachment!=null){
			try{
				// The file name is checked as an HTTP header value before being placed in the
				// disposition.
				String fileName = ValidationHelper.getValidatedHttpHeaderValue("ViewMessage", outAttachment.getFileName());
				return "attachment; filename=" + fileName + ";";
			}catch (ValidationException ex) {
				throw new DownloadContentException( "Error in ViewMessage: " + ex.toString(), ex);
			}
		}else{
			// Text results return null here, not an empty string.
			return null;
		}
	}

	@Override
	public void cleanup() {
		if(outAttachment!=null){
			try {
				// A close failure is logged as a warning and is not passed on to the caller.
				outAttachment.close();
			}catch (IOException e) {
				log.warn("Closing output attachment", e);
			}
		}
	}

}
