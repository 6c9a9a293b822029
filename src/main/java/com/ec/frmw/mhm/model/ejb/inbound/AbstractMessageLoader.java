/*
 * Reads an inbound message's converted text from the message broker and parses it into the dom4j
 * document kept in messageDoc. When the database gives an XML schema for the message type, it
 * validates that text against the schema. readMessage drives the flow: it parses first, then calls
 * getXmlSchemaURL, which reads the message type from messageDoc, so the document must be parsed
 * before the schema lookup. Database, naming, parsing and validation failures are logged and
 * surfaced as MessageLoadException. Subclasses implement load with a database connection and can
 * use the protected helpers and the shared logger.
 */
package com.ec.frmw.mhm.model.ejb.inbound;

import com.ec.eccore.util.WebServerHelper;
import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.MessageBroker;
import com.ec.frmw.mhm.model.ejb.MessageDocumentHelper;
import com.ec.frmw.mhm.model.ejb.MessageException;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.util.XMLErrorHandler;
import org.xml.sax.SAXException;

/**
 * This class retrieves and parses the message (including XML schema validation), but does not add it to the Model.
 * 
 */
public abstract class AbstractMessageLoader {

    private static final Logger log = Logger.getLogger(AbstractMessageLoader.class);

    private String messageNo;
    
    /**
     * Set by readMessage from the parse without validation; the validating parse does not replace
     * it.
     */
    private Document messageDoc;
    
    /**
     * @param messageNo Message number.
     */
    
    public AbstractMessageLoader(String messageNo) {
        this.messageNo = messageNo;
    }

    /**
     * @param conn DB connection
     * @return XML Schema URL.
     * @throws SQLException
     */
    protected String getXmlSchemaURL(Connection conn) throws SQLException {
    	
        // Stays null when the query returns no row, and readMessage then skips schema validation.
        String xmlSchemaURL = null;
        PreparedStatement st = null;
        ResultSet rs = null;

        // The type is taken from the already parsed document, so messageDoc must be set before
        // this is called.
        MessageDocumentHelper docHelper = new MessageDocumentHelper(messageDoc);

        String messageType = docHelper.getMessageType(1);
        
        try {
            // The type code is bound as the only parameter and the current database date is passed
            // to the lookup function; the column is aliased XSD so it can be read by name.
            String sql = 
                "select ec_message_def_version.xml_schema_url(ecdp_objects.GetObjIDFromCode('MESSAGE_DEFINITION', ?)," +
                        "sysdate, '<=') AS XSD  from dual";
            st = conn.prepareStatement(sql);
            st.setString(1, messageType);
            
            rs = st.executeQuery();
            if (rs.next()) {
                xmlSchemaURL = rs.getString("XSD");
            }
        } finally {
            // Statement and result set are released even when the query fails; the connection
            // belongs to the caller and stays open.
            ConnectionFactory.cleanUp(st, rs);
        }
        // A URL starting with a slash is made absolute against the web server, e.g.
        // "/xsd/order.xsd" becomes the web server URL followed by "/xsd/order.xsd"; other URLs
        // pass through unchanged.
        if (xmlSchemaURL != null && xmlSchemaURL.startsWith("/")) {
        	xmlSchemaURL = WebServerHelper.getWebServerURL() + xmlSchemaURL;
        }
        return xmlSchemaURL;
    }

    /**
     * @param conn DB connection.
     * @throws MessageLoadException
     */
    protected void readMessage(Connection conn) throws MessageLoadException {

        try {
            InitialContext ctx = new InitialContext();
            MessageBroker messageBroker = (MessageBroker) ctx.lookup(MessageBroker.JNDI_APP_NAME);
            SAXReader reader = new SAXReader();
            // Do not resolve external entities from message content.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // The same reader is reused for the validating parse below, so these entity settings
            // apply to both parses.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            // Do XML parsing without validation to check if XML is well-formed.
            messageDoc = reader.read(new StringReader(messageBroker.getConvertedMessage(messageNo)));
            log.debug("Read message: \n" + "+\n" + messageDoc.asXML());

            // Get XML schema URL from Model and do parsing including XML schema validation.
            String xsdURL = getXmlSchemaURL(conn);
            log.debug("Found XML schema validator: " + xsdURL);
            // Without a schema URL the message is accepted after the well-formedness check alone.
            if (xsdURL != null) {
                reader.setValidation(true);
                reader.setFeature("http://apache.org/xml/features/validation/schema", true);
                // Supplies the schema through the no-namespace schema location property, so it
                // applies to elements that have no namespace.
                reader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", xsdURL);
                XMLErrorHandler errorHandler = new XMLErrorHandler();
                // The handler collects reported problems as elements instead of throwing, so they
                // can be reported together.
                reader.setErrorHandler(errorHandler);
                // A fresh StringReader over a second broker call feeds this parse; the resulting
                // document is discarded and only the collected errors are checked.
                reader.read(new StringReader(messageBroker.getConvertedMessage(messageNo)));
                
                // Any collected entry fails the load; the entries are pretty-printed into both the
                // log and the exception text.
                if (errorHandler.getErrors() != null && errorHandler.getErrors().elements().size() > 0) {
                    StringWriter w = new StringWriter();
                    XMLWriter writer = new XMLWriter(w, OutputFormat.createPrettyPrint());
                    writer.write(errorHandler.getErrors());
                    log.error("Got an exception while validating the message " + messageNo + ": \n" + w);
                    throw new MessageValidationException("Got an exception while reading the message " + 
                    		messageNo + ": \n" + w);
                }
            }
        } catch(EJBException e) {
            log.error("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
        } catch(SAXException e) {
            log.error("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
        } catch(DocumentException e) {
            log.error("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
        } catch(IOException e) {
            log.error("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
        } catch (MessageLoadException e) {
            throw e;
        } catch (MessageException e) {
            log.error("Got an exception while reading the message " + messageNo + ": " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while reading the message " + messageNo + ": " + 
            		e.getMessage(), e);
        } catch (NamingException e) {
            log.error("Got an exception while looking up the message broker: " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while looking up the message broker: " + 
            		e.getMessage(), e);
        } catch (SQLException e) {
            // SQL failures are reported as a problem looking up the schema URL.
            log.error("Got an exception while looking up the name of the XML schema URL: " + e.getMessage(), e);
            throw new MessageLoadException("Got an exception while looking up the name of the XML schema URL: " + 
            		e.getMessage(), e);
        } 
    }
    
    /**
     * @param conn DB connection.
     * @throws MessageLoadException
     */
    public abstract void load(Connection conn) throws MessageLoadException;

    /**
     * @return Message number.
     */
    public String getMessageNo() {
        return messageNo;
    }

    /**
     * @param messageNo Message number.
     */
    public void setMessageNo(String messageNo) {
        this.messageNo = messageNo;
    }

    /**
     * @return Message document.
     */
    public Document getMessageDoc() {
        return messageDoc;
    }

    /**
     * @param messageDoc Message document.
     */
    public void setMessageDoc(Document messageDoc) {
        this.messageDoc = messageDoc;
    }

    /**
     * @return Log4j logger.
     */
    public static Logger getLog() {
        // Static, so subclasses share the one logger created for AbstractMessageLoader.
        return log;
    }
    
}
