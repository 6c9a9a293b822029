/*
 * Serves a stored message as HTML for viewing. getInputStream picks a table and CLOB column from
 * the source, reads the CLOB for the message ID, passes it to transformToHtml, and returns the
 * result as UTF-8 bytes. transformToHtml parses the CLOB as XML, applies an XSLT stylesheet
 * fetched over HTTP from the web server, and strips the XML declaration. getContentType always
 * reports text/html and cleanup does nothing.
 */
package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.web.ValidateMessageJob;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.naming.NamingException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.DocumentResult;
import org.dom4j.io.DocumentSource;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class TestValidateMessageJob implements ValidateMessageJob {
    private static final Logger log = Logger.getLogger(TestValidateMessageJob.class);

    public TestValidateMessageJob() {
    }

    @Override
    public InputStream getInputStream(String messageId, String source, String messageType, String validFrom) {
        String clobColumn;
        String sql;
        // Source is matched ignoring case: INBOUND reads the converted inbound message and
        // OUTBOUND reads the outbound draft. Any other value, including null, throws before a
        // connection is opened.
        if ("INBOUND".equalsIgnoreCase(source)) {
            clobColumn = "message_converted";
            sql = "select message_converted from mhm_msg where message_id = ?";
        } else if ("OUTBOUND".equalsIgnoreCase(source)) {
            clobColumn = "message_draft";
            sql = "select message_draft from dv_mom_message_out where message_no = ?";
        } else {
            throw new IllegalArgumentException("Invalid SOURCE value: " + source + ". SOURCE must be either IN or OUT.");
        }

        Connection conn = null;
        PreparedStatement st = null;
        ResultSet rs = null;
        Clob clob = null;
        InputStream is = null;

        try {
            conn = ConnectionFactory.getConnection();

            st = conn.prepareStatement(sql);
            st.setString(1, messageId);
            log.debug("Executing sql: " + sql);
            log.debug("Parameter 1: " + messageId);

            rs = st.executeQuery();

            if (rs.next()) {
                // Only the first row is read, and a missing row and a null column both leave clob
                // null.
                clob = rs.getClob(clobColumn);
            }
            if (clob == null) {
                // Thrown so that a missing message reaches the SQLException branch below, which
                // logs it and leaves the return value null.
                throw new SQLException("No message " + messageId);
            }

            String html = transformToHtml(clob);

            is = new ByteArrayInputStream(html.getBytes("UTF-8"));

        } catch (SQLException e) {
            // Each checked failure is logged and not rethrown, so callers get null instead of an
            // exception whenever the message cannot be read or transformed.
            log.error("Got an exception: " + e.getMessage(), e);
        } catch (NamingException e) {
            log.error("Got an exception: " + e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            log.error("Got an exception: " + e.getMessage(), e);
        } catch (DocumentException e) {
            log.error("Got an exception: " + e.getMessage(), e);
        } catch (TransformerException e) {
            log.error("Got an exception: " + e.getMessage(), e);
        } catch (IOException e) {
            log.error("Got an exception: " + e.getMessage(), e);
        } finally {
            // The CLOB is freed before the connection is closed, and the nested finally makes the
            // connection cleanup run even when free fails.
            try {
                if (clob != null) {
                    clob.free();
                    clob = null;
                }
            } catch (SQLException e) {
                log.error("Got an exception: " + e.getMessage(), e);
            } finally {
                ConnectionFactory.cleanUp(conn, st, rs);
            }
        }

        return is;
    }

    @Override
    public void cleanup() {

    }

    @Override
    public String getContentType(String messageId, String source, String messageType, String validFromDate) {
        return "text/html";
    }

    private String transformToHtml(Clob clob) throws DocumentException, TransformerException, IOException, SQLException {
        Reader reader = clob.getCharacterStream();
        SAXReader saxReader = new SAXReader();
        // external entities and DTDs are never fetched
        saxReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc = saxReader.read(reader);

        TransformerFactory factory = TransformerFactory.newInstance();
        String xsltTransformer = "/com.ec.frmw.mhm.screens/xslt/test_message_transformer.xslt";
        // The stylesheet is fetched on every call from the web server's URL plus a fixed path, so
        // that server must be reachable. try-with-resources closes the stream once the Transformer
        // has been built.
        String xsltFileURL = WebServerHelper.getWebServerURL() + xsltTransformer;
        URL urlToXsltFile = new URL(xsltFileURL);
        Transformer transformer;
        try (InputStream is = urlToXsltFile.openStream()) {
            transformer = factory.newTransformer(new StreamSource(is));
        }

        DocumentSource source = new DocumentSource(doc);
        DocumentResult result = new DocumentResult();

        transformer.transform(source, result);

        // dom4j serializes the result, and only that exact UTF-8 declaration string is removed, so
        // the text starts at the HTML root element.
        return result.getDocument().asXML().replace("<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "");
    }

}
