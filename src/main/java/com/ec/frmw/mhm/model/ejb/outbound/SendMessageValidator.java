/*
 * Checks that an outbound message has a type id, a format code and a header, and that the header
 * has a subject, a recipient list and a period-from date. It throws MalformedMessageException
 * naming the first one that is null, and returns normally when all are present.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

import org.apache.log4j.Logger;

public class SendMessageValidator implements IOutboundMessageValidator {
  /** log4j log object */
  private Logger                 log            = Logger.getLogger(SendMessageValidator.class.getName());

  @Override
  public void validateMessage(Message msg) throws MalformedMessageException {
    if (log.isDebugEnabled()) {
      log.debug("Validation started");
    }
    MessageHeader header;
    if (msg.getTypeId() == null) {
      throw new MalformedMessageException("missing typeId");
    }
    if (msg.getFormatCode() == null) {
      throw new MalformedMessageException("missing formatCode");
    }
    if (msg.getHeader() == null) {
      throw new MalformedMessageException("missing header");
    }
    
    header = msg.getHeader();
    if (header.getSubject() == null) {
      throw new MalformedMessageException("Missing subject");
    }
    if (header.getRecipientList() == null) {
      throw new MalformedMessageException("Missing recipientlist");
    }
    // getPeriodFromDate returns the converted date, or the raw text when parsing fails, so only an
    // absent from-date is rejected.
    if (header.getPeriodFromDate() == null) {
      throw new MalformedMessageException("Missing fromdate");
    }
    if (log.isDebugEnabled()) {
      log.debug("Validation Ok: " + header.getSubject());
    }
  
  }
  
}
