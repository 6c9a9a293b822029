package com.ec.frmw.mhm.model.ejb.outbound;

import com.ec.eccore.util.date.DateHelper;

import java.sql.Date;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * A message header for a message being sent.
 *
 */
public class MessageHeader {
	private static final Logger log = Logger.getLogger(MessageHeader.class.getName());
	private RecipientList          recipientList;
	/**
	 * Set once when the header is built, so it records creation time, not send time; nothing in
	 * this class changes it.
	 */
	private Date                   generatedDate  = new Date(System.currentTimeMillis());
	private String                 generatedBy;
	private String                 subject;
	private String                 periodFromDate;
	private String                 periodToDate;

  /**
   * @return the date that the message was generated
   */
  public Date getGeneratedDate() {
    return generatedDate;
  }

  public MessageHeader(){
  }
  
  /**
   * Get the period from date from the header, without conversion to System date
   * @return String the date as it came in from the message header
   */
  public String getOrgPeriodFromDate() {
    return this.periodFromDate;
  }
  
  /**
   * @return date period from date formatted from application to system date.
   * Dates that cannot be parsed are logged and returned unconverted.
   */
  public String getPeriodFromDate() {
	  	String localPeriodFrom = periodFromDate;
		if(periodFromDate!=null){
		  // Only values containing 'Z' are converted. Others, and null, are returned exactly as
		  // stored.
		  if( periodFromDate.indexOf('Z') >= 0){
			  // Keeps at most the first 19 characters, the length of a yyyy-MM-ddTHH:mm:ss
			  // timestamp, dropping the 'Z' and anything after it.
			  localPeriodFrom = periodFromDate.substring(0, Math.min(19, periodFromDate.length()));
			  try{
				  Date periodDate = DateHelper.toDate(localPeriodFrom);
				  // convert to system format
				  localPeriodFrom = DateHelper.SystemDateFromApplicationDate(periodDate);
			  }catch (ParseException e) {
					// On a parse failure the 19-character cut value is returned, not the stored
					// original.
					log.error("Got an exception: " + e.getMessage(), e);
				}			  
		  }
		}
    return localPeriodFrom;
  }

  /**
   * Set the fromDate for the message.
   * @param fromDate
   */
  public void setPeriodFromDate(String fromDate) {
    this.periodFromDate = fromDate;
  }
  
  
  /**
   * Get the period to date from the header, without conversion to System date
   * @return String the date as it came in from the message header
   */
  public String getOrgPeriodToDate() {
    return this.periodToDate;
  }
  
  /**
   * @return date period to date formatted from application to system date.
   * Dates that cannot be parsed are logged and returned unconverted.
   */
  public String getPeriodToDate() {
		String localPeriodTo = periodToDate;
			// get the org data
			if(periodToDate!=null){ // if it is null ignore conversion 
			   // Same rules as getPeriodFromDate: only values containing 'Z' are cut to 19
			   // characters and converted.
			   if( periodToDate.indexOf('Z') >= 0){
				  localPeriodTo = periodToDate.substring(0, Math.min(19, periodToDate.length()));
				  try{
					  Date periodDate = DateHelper.toDate(localPeriodTo);
					  // convert to system format
					  localPeriodTo = DateHelper.SystemDateFromApplicationDate(periodDate);
				  }catch (ParseException e) {
						log.error("Got an exception: " + e.getMessage(), e);
				  }			  
			   }
			}    
     return localPeriodTo;
  }

  /**
   * Set the toDate for the message.
   * @param toDate
   */
  public void setPeriodToDate(String toDate) {
    this.periodToDate = toDate;
  }
  
  /**
   * @return recipient lists of the message recipients.
   */
  public RecipientList getRecipientList() {
    return this.recipientList;
  }
  
  /**
   * Set the recipient list for the message
   */
  public void setRecipientList(RecipientList recipientList){
    this.recipientList = recipientList;    
  }
  
  /**
   * @return the message subject
   */
  public String getSubject(){
    return subject;
  }
  
  /**
   * Set the subject for the message to be sent
   * @param subject
   */
  public void setSubject(String subject){
    this.subject = subject;    
  }

  /**
   * Return the name of the one who created the outbound message
   */
  public String getGeneratedBy() {
    return generatedBy;
  }
}
