/*
 * Maps a row of the OBJECTS table; callers read only its class name and code, while the start and
 * end timestamps bound when the object is valid.
 */
package com.ec.frmw.mhm.model.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An EC object: its class, code and the period it is valid in.
 */
@Entity
@Table(name = "OBJECTS")
public class ObjectsEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Primary key; code and class name together are the other way to find an object, and a null
	 * end date leaves it open-ended.
	 */
	@Id
	@Column(name = "object_id")
	private String object_id;

	@Column(name = "code")
	private String code;

	@Column(name = "class_name")
	private String class_name;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "start_date")
	private Date start_date;

	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "end_date")
	private Date end_date;

	public String getClass_name() {
		return class_name;
	}

	public String getCode() {
		return code;
	}
}
