/*
 * Loads a sample message inside the caller's connection. load reads the message, logs a line, and
 * adds that line to t_temptext through populateTempText. For message numbers 1008 and 1009 it then
 * throws a load exception so the surrounding work can be rolled back, and only the 1009 exception
 * is marked retriable. The message document is logged as XML only when load completes without an
 * exception.
 */
package com.ec.frmw.mhm.model.ejb.sample;

import com.ec.eccore.util.sql.ConnectionFactory;
import com.ec.frmw.mhm.model.ejb.inbound.AbstractMessageLoader;
import com.ec.frmw.mhm.model.ejb.inbound.MessageLoadException;
import com.ec.frmw.mhm.model.ejb.inbound.MessageValidationException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TestMessageLoader extends AbstractMessageLoader {

    private void populateTempText(String text, String msgID, Connection conn) {
        PreparedStatement st = null;

        try {
            // The new line_number is one more than the highest line_number in the whole table, not
            // per ID, or 1 when the table is empty; if the current maximum is 4, the row gets 5.
            st = conn.prepareStatement("insert into t_temptext (ID, line_number, text) select ?, nvl(max(line_number), 0)+1, ? from t_temptext ");
            st.setString(1, msgID);
            st.setString(2, text);
            st.executeUpdate();
        } catch (SQLException e) {
            // A SQL failure is only logged here, so load carries on without the row.
            this.getLog().error(e);
        } finally {
            ConnectionFactory.cleanUp(st, null);
        }
    }

    public TestMessageLoader(String messageNo) {
        super(messageNo);
    }

    @Override
    public void load(Connection conn) throws MessageLoadException {
        try {
            // A sample way of loading the message contents
            this.readMessage(conn);
           
            String text = "Loaded message " + this.getMessageNo() + " on thread " + Thread.currentThread().getName();
            if (this.getLog().isDebugEnabled()) {
                this.getLog().debug(text);
            }
        
            populateTempText(text, this.getMessageNo(), conn);
            
            // An exception is forced on this message to test the rollback
            if ("1008".equals(this.getMessageNo())) {
                throw new MessageLoadException("An exception is forced on message " + this.getMessageNo() + " to test rollback.");
            } else if ("1009".equals(this.getMessageNo())) {
                MessageLoadException e = new MessageLoadException("An exception is forced on message " + this.getMessageNo() + " to test rollback.");
                e.setRetriable(true);
                
                throw e;
            }
        } catch (MessageValidationException e) {
            this.getLog().error(e);
            // Validation errors are logged and rethrown unchanged, while the forced load
            // exceptions above pass through without this logging.
            throw e;
        }
        
        this.getLog().debug("Processed the message: \n\n" + this.getMessageDoc().asXML());
    }
}
