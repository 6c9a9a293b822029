/*
 * Looks up ObjectsEntity rows through JPA and marks every query cacheable with the Hibernate hint.
 * findByObjectCode turns a code, class name and timestamp into primary keys of the objects valid
 * at that moment. getClassName and getObjectCode load the entity for a key and return one field,
 * while getObjectID reads the key alone without a query. The bean is stateless, so calls share
 * nothing but the injected EntityManager.
 */
package com.ec.frmw.mhm.model.ejb.util;

import com.ec.frmw.mhm.model.entities.ObjectsEntity;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJBException;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/** Session Bean implementation class ECObjectEJB */
@Stateless
@LocalBean
@RolesAllowed("WEB")
public class ECObjectEJB {

	/**
	 * Lookup names in the global, application and module JNDI namespaces, each ending in the
	 * simple class name.
	 */
	public static final String JNDI_GLOBAL_NAME = "java:global/FRMW-ear/frmw-mhm/" + ECObjectEJB.class.getSimpleName();
	public static final String JNDI_APP_NAME = "java:app/frmw-mhm/" + ECObjectEJB.class.getSimpleName();
	public static final String JNDI_MODULE_NAME = "java:module/" + ECObjectEJB.class.getSimpleName();

	private static Logger log = Logger.getLogger(ECObjectEJB.class);

	@PersistenceContext(unitName = "frmw-core")
	private EntityManager entityManager;
	/**
	 * Hint key passed with value true on every query here, so Hibernate may answer from its query
	 * cache.
	 */
	private String hintName = "org.hibernate.cacheable";

	
        public Collection<ECObjectEntityPK> findByObjectCode(String className, String objectCode, String date)
			throws EJBException {

		// searching sql
		final String SQL_FIND_BY_CODE = "select  o.object_id from ObjectsEntity o"
				+ " where o.code = :code and o.class_name = :className"
				+ " and start_date < to_date(:startDate, 'YYYY-MM-DD\"T\"HH24:MI:SS') "
				+ "AND (to_date(:endDate, 'YYYY-MM-DD\"T\"HH24:MI:SS') < end_date or end_date IS null) ";

		// find them!
		List<ECObjectEntityPK> keyList = new LinkedList<ECObjectEntityPK>();
		try {
			Query queryObjects = entityManager.createQuery(SQL_FIND_BY_CODE);
			if (log.isDebugEnabled()) {
				log.debug("Conf sql: " + SQL_FIND_BY_CODE);
				log.debug("code: " + objectCode);
				log.debug("className: " + className);
				log.debug("startDate: " + date);
				log.debug("endDate: " + date);
			}

			queryObjects.setParameter("code", objectCode);
			queryObjects.setParameter("className", className);
			// The same timestamp binds both date parameters, so a row matches when it started
			// before that moment and either has no end_date or ends after it. The string must
			// follow YYYY-MM-DD, a literal T, then HH24:MI:SS.
			queryObjects.setParameter("startDate", date);
			queryObjects.setParameter("endDate", date);
			queryObjects.setHint(hintName, true);

			List<String> objectIDs = queryObjects.getResultList();
			if (objectIDs != null) {
				for (int i = 0, size = objectIDs.size(); i < size; i ++){
					String objectID = objectIDs.get(i);
					if (log.isDebugEnabled())
						log.debug("Adding one object [" + objectID + "]");
					keyList.add(new ECObjectEntityPK(objectID));
				}
			}
		} catch (IllegalArgumentException e) {
			// Argument errors from the query API are raised as an EJBException with the cause text
			// appended.
			throw new EJBException("Cannot find object id\n" +  e);
		}

		// No matching object is treated as an error, never as an empty collection.
		if (keyList.size() == 0) {
			throw new EJBException("Cannot find object id\n");
		}

		return keyList;
	}

	private ObjectsEntity loadObjectsEntity(ECObjectEntityPK pk) throws EJBException {
		
		ObjectsEntity objectsEntity = null;

		if (log.isDebugEnabled()){
			log.debug("Load " + this.getClass().getName() + " bean.");
		}

		String sql = "select o from ObjectsEntity o where o.object_id = :objectID";
		Query queryObjects = entityManager.createQuery(sql);
		queryObjects.setParameter("objectID", pk.getObjectID());
		queryObjects.setHint(hintName, true);

		objectsEntity = (ObjectsEntity) queryObjects.getSingleResult();

		if (objectsEntity == null) {
			throw new EJBException("object not found: " + pk);
		}
		return objectsEntity;
	}

	public String getClassName(ECObjectEntityPK pk) {
		ObjectsEntity objectsEntity = loadObjectsEntity(pk);
		return objectsEntity.getClass_name();
	}

	public String getObjectCode(ECObjectEntityPK pk) {
		ObjectsEntity objectsEntity = loadObjectsEntity(pk);
		return objectsEntity.getCode();
	}

	public String getObjectID(ECObjectEntityPK pk) {
		return pk.getObjectID();
	}
}
