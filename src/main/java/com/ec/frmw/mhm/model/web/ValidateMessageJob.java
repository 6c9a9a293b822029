package com.ec.frmw.mhm.model.web;

import java.io.InputStream;

/**
 * Both lookups take the same folder, id, metaPlus and postfix values.
 */
public interface ValidateMessageJob {
    public static String SOURCE_INBOUND="INBOUND";
    public static String SOURCE_OUTBOUND="OUTBOUND";

    public InputStream getInputStream(String folder, String id, String metaPlus, String postfix);

    public String getContentType(String folder, String id, String metaPlus, String postfix);

    public void cleanup();

}
