/*
 * Checked exception whose four constructors pass the message and cause unchanged to Exception.
 */
package com.ec.frmw.mhm.model.ejb.outbound;

public class RevisionNoException extends Exception {

  public RevisionNoException() {
    super();
  }

  public RevisionNoException(String message) {
    super(message);
  }

  public RevisionNoException(String message, Throwable cause) {
    super(message, cause);
  }

  public RevisionNoException(Throwable cause) {
    super(cause);
  }

}
