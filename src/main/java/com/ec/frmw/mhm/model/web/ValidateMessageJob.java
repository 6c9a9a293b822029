package com.ec.frmw.mhm.model.web;

import java.io.InputStream;

/**
 * Both lookups take the same messageId, source, messageType and validFrom values.
 */
public interface ValidateMessageJob {
    public static String SOURCE_INBOUND="INBOUND";
    public static String SOURCE_OUTBOUND="OUTBOUND";

    public InputStream getInputStream(String messageId, String source, String messageType, String validFrom);

    public String getContentType(String messageId, String source, String messageType, String validFrom);

    public void cleanup();

}
