// Stand-in for the host framework's DAO lookup: the meta classes come from dao-metaclass.xml on the class path.
package com.ec.eccommon.dao.model.ejb.util;

import java.io.InputStream;

import javax.naming.NamingException;

import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

public class DAOUtil {

	public static DAO getDAO() throws NamingException {
		try (InputStream in = DAOUtil.class.getResourceAsStream("/dao-metaclass.xml")) {
			if (in == null) {
				throw new NamingException("dao-metaclass.xml not found");
			}
			return new DAO(new SAXReader().read(in));
		} catch (java.io.IOException | DocumentException e) {
			NamingException ne = new NamingException("DAO not available: " + e.getMessage());
			ne.setRootCause(e);
			throw ne;
		}
	}
}
