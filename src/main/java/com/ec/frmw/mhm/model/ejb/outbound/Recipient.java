package com.ec.frmw.mhm.model.ejb.outbound;

/**
 * A recipient of a message. This recipient can be an EdiAddress
 *
 */
public class Recipient {
  /** Message transmition type  */
  private String                 type;
  /** Contact id of the recipient */
  private String                  contactID;

  /** The ediAddressCode to send the message to */
  private String ediAddressCode;
  
  /** Delivery method 1 */
  private String deliveryMethod1;

  /** Delivery method 2 */
  private String deliveryMethod2;

  /** Format for the message sent to this recipient */
  private String formatCode;

  /** Constants used to identify the recipient type */
  public static final String FROM  = "FROM",TO  = "TO",CC   = "CC";
  
  /**
   * @param type message transmition type
   * @param contactID the contact id
   * @param ediAddressCode the edi address code
   */
  public Recipient(String type, String contactID, String ediAddressCode){
    // This constructor leaves formatCode and both delivery methods null.
    super();
    this.type = type;
    this.contactID = contactID;
    this.ediAddressCode = ediAddressCode;
  }
  
  /**
   * Simple constructor used when formatCode is needed.
   * @param type
   * @param contactID
   * @param ediAddressCode
   * @param formatCode
   */
  public Recipient(String type, String contactID, String ediAddressCode, String formatCode){
	    // Same as the three-argument constructor but also sets formatCode. The delivery methods
	    // still start null.
	    super();
	    this.type = type;
	    this.contactID = contactID;	    
	    this.ediAddressCode = ediAddressCode;
	    this.formatCode = formatCode;
  }

  /**
   * @return contact id to send to
   */
  public String getContactID() {
    return this.contactID;
  }
  
  /**
   * @return gets the ediaddressCode
   */
  public String getEdiAddressCode() {
    return this.ediAddressCode;
  }
  
  /**
   * @return a string representation of the message transmition type.
   */
  public String getType(){
    return this.type;
  }
  
  /**
   * Set the type with TO,CC or FROM
   * @param type, a string representation of the type TO,CC or FROM
   */
  public void setType(String type) {
    // Any string is accepted. RecipientList.addRecipient compares the type case-sensitively
    // against TO, CC and FROM and drops anything else.
    this.type = type;
    
  }
  
  /**
   * @return the delivery method for the message
   */
  public String getDeliveryMethod1() {
    return deliveryMethod1;
  }

  /**
   * @param deliveryMethod1
   */
  public void setDeliveryMethod1(String deliveryMethod1) {
    this.deliveryMethod1 = deliveryMethod1;
  }

  /**
   * @return the second delivery method for the message
   */
  public String getDeliveryMethod2() {
    return deliveryMethod2;
  }

  /**
   * @param deliveryMethod2
   */
  public void setDeliveryMethod2(String deliveryMethod2) {
    this.deliveryMethod2 = deliveryMethod2;
  }

  /**
   * @return the formatCode
   */
  public String getFormatCode() {
    return formatCode;
  }

  /**
   * @param formatCode the formatCode to set
   */
  public void setFormatCode(String formatCode) {
    this.formatCode = formatCode;
  }

}
