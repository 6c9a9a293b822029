// Stand-in for the host's controller bean: runs a business action's execute in a container transaction.
package com.ec.eccore.host;

import com.ec.eccore.controller.ejb.BusinessActionExecuteException;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.naming.NamingException;

@Stateless
@LocalBean
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class HostController {

	public static final String JNDI_APP_NAME = "java:app/frmw-mhm/HostController";

	public Object execute(AbstractBusinessAction action) throws BusinessActionExecuteException {
		Connection conn = null;
		try {
			conn = ConnectionFactory.getConnection();
			return action.execute(conn);
		} catch (SQLException | NamingException e) {
			throw new EJBException(e);
		} finally {
			ConnectionFactory.cleanUp(conn);
		}
	}
}
