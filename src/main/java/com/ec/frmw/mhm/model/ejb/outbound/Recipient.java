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
   * @param string, a string representation of the type TO,CC or FROM
   */
  public void setType(String string) {
    // Any string is accepted. RecipientList.addRecipient compares the type case-sensitively
    // against TO, CC and FROM and drops anything else.
    type = string;
    
  }
  
  /**
   * @return the delivery method for the message
   */
  public String getDeliveryMethod1() {
    return deliveryMethod1;
  }

  /**
   * @param string
   */
  public void setDeliveryMethod1(String string) {
    deliveryMethod1 = string;
  }

  /**
   * @return the second delivery method for the message
   */
  public String getDeliveryMethod2() {
    return deliveryMethod2;
  }

  /**
   * @param string
   */
  public void setDeliveryMethod2(String string) {
    deliveryMethod2 = string;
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
