/*
 * Bean-managed EJB 2 entity bean over the objects table, read with JDBC on a connection obtained
 * for the caller principal. The container sets the context, calls a finder to get keys, then
 * activates an instance with a key and calls ejbLoad, which fills code and class name once.
 * ejbPassivate clears those fields so the next activation reloads them. Nothing is written back,
 * because ejbStore and ejbRemove are empty.
 */
package com.ec.frmw.mhm.model.ejb.util;

import com.ec.eccore.util.date.DateHelper;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.RemoveException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ECObjectEntityBean implements IECObject, EntityBean {


	/**
	 * Finds object IDs by code and class name that are valid at a given timestamp. Parameters 3
	 * and 4 take the same value, so start_date must fall before it and end_date, if set, after it.
	 */
	private static final String SQL_FIND_BY_CODE = "select  o.object_id from objects o"
			+ " where o.code = ? and o.class_name = ?"
			+ " and start_date < to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') "
			+ "AND (to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < end_date or end_date IS null) ";

	/**
	 * Checks that an object ID exists and is valid at a timestamp; it selects the constant 1
	 * because only the presence of a row matters.
	 */
	private static final String SQL_FIND_BY_PK = "select 1 from objects i"
			+ " where i.object_id = ?"
			+ " and start_date < to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') "
			+ "AND (to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') < end_date or end_date IS null) ";

	private static Logger log = Logger.getLogger(ECObjectEntityBean.class);

	/**
	 * Set by the container; ejbActivate and both finders read it, so setEntityContext must have
	 * run first.
	 */
	private EntityContext ctx;
	private ECObjectEntityPK id;
	private String className;
	private String objectCode;

	public void ejbActivate() throws EJBException, RemoteException {
		id = (ECObjectEntityPK) ctx.getPrimaryKey();
		if (log.isDebugEnabled())
			log.debug("Activated " + this.getClass().getName() + " bean.");
	}

	public void ejbLoad() throws EJBException, RemoteException {
		if (log.isDebugEnabled()) {
			log.debug("Load " + this.getClass().getName() + " bean.");
		}

		// A non-null objectCode marks the instance as loaded, so repeated ejbLoad calls skip the
		// query until ejbPassivate clears it.
		if (this.objectCode != null) {
			log.info("ECObjectCode already loaded!");
			return;
		}

		String sql = "select o.code, o.class_name from objects o where o.object_id = ?";
		Connection con = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		try {
			con = ConnectionFactory.getConnection(ctx.getCallerPrincipal());
			st = con.prepareStatement(sql);
			st.setString(1, id.getObjectID());

			rs = st.executeQuery();
			if (rs.next()) {
				this.objectCode = rs.getString("CODE");
				this.className = rs.getString("CLASS_NAME");
			} else {
				// A missing row becomes an EJBException. SQL and naming failures below are logged
				// and also rethrown as an EJBException naming the key.
				throw new EJBException("object not found: " + id);
			}
		} catch (SQLException e) {
			log.error("SQL error when loading: " + e.getMessage(), e);
			throw new EJBException("SQL error when loading: " + id);
		} catch (NamingException e) {
			log.error("NamingException error when loading: " + e.getMessage(), e);
			throw new EJBException("NamingException error when loading: " + id);
		} finally {
			ConnectionFactory.cleanUp(con, st, rs);
		}
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		if (log.isDebugEnabled())
			log.debug("Passivated " + this.getClass().getName() + " bean.");
		// Clearing the fields lets the instance serve another key and makes the next ejbLoad query
		// again.
		id = null;
		objectCode = null;
		className = null;
	}

	public void ejbRemove() throws RemoveException, EJBException,
			RemoteException {
		// do nothing
	}

	/** doing nothing */
	public void ejbStore() throws EJBException, RemoteException {
	}

	public void setEntityContext(EntityContext entityContext)
			throws EJBException, RemoteException {
		this.ctx = entityContext;
	}

	public void unsetEntityContext() throws EJBException, RemoteException {
		this.ctx = null;
	}

	public ECObjectEntityPK ejbFindByPrimaryKey(ECObjectEntityPK pk)
			throws FinderException {
		log.info("Find by primary key: pk = " + pk);

		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = ConnectionFactory.getConnection(ctx.getCallerPrincipal());

			pstmt = conn.prepareStatement(SQL_FIND_BY_PK);
			if (log.isDebugEnabled()) {
				log.debug("Conf sql: " + SQL_FIND_BY_PK);
			}

			pstmt.setString(1, pk.getObjectID());
			// The current system time fills both date parameters, so only objects valid right now
			// are found.
			pstmt.setString(2, DateHelper.SystemNow());
			pstmt.setString(3, DateHelper.SystemNow());
			rs = pstmt.executeQuery();
			if (rs.next()) {
				// nothing. A row means the record exists.
			} else {
				// ObjectNotFoundException is a FinderException, so it reaches the caller directly;
				// the catch below handles only SQL and naming errors.
				throw new ObjectNotFoundException();
			}
		} catch (SQLException | NamingException e) {
			throw new EJBException("Cannot find object " + this.id + "\n" + e);
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		return pk;
	}

	public Collection ejbFindByObjectCode(String className, String objectCode, String date)
			throws FinderException {

		List keyList = new LinkedList();

		PreparedStatement pstmt = null;
		Connection conn = null;
		ResultSet rs = null;

		try {
			conn = ConnectionFactory.getConnection(ctx.getCallerPrincipal());

			pstmt = conn.prepareStatement(SQL_FIND_BY_CODE);
			if (log.isDebugEnabled()) {
				log.debug("Conf sql: " + SQL_FIND_BY_CODE);
				log.debug("param1: " + objectCode);
				log.debug("param2: " + className);
				log.debug("param3: " + date);
				log.debug("param4: " + date);
			}

			pstmt.setString(1, objectCode);
			pstmt.setString(2, className);
			pstmt.setString(3, date);
			pstmt.setString(4, date);

			rs = pstmt.executeQuery();
			while (rs.next()) {
				String objectID = rs.getString("OBJECT_ID");
				if (log.isDebugEnabled())
					log.debug("Adding one object [" + objectID + "]");
				// Each ID becomes a key, so the collection holds ECObjectEntityPK values; an empty
				// result becomes a FinderException after the loop.
				keyList.add(new ECObjectEntityPK(objectID));
			}
		} catch (SQLException | NamingException e) {
			throw new FinderException("Cannot find object " + this.id + "\n" + e);
		} finally {
			ConnectionFactory.cleanUp(conn, pstmt, rs);
		}

		if (keyList.size() == 0) {
			throw new FinderException("Cannot find object " + this.id + "\n");
		}

		return keyList;
	}

	/**
	 * Holds the value set by ejbLoad; it is null before loading and after passivation.
	 */
	public String getClassName() {
		return this.className;
	}

	public String getObjectCode() {
		return this.objectCode;
	}

	public String getObjectID() {
		return id.getObjectID();
	}
}
