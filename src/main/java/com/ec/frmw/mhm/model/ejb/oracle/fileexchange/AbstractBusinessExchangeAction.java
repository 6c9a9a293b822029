package com.ec.frmw.mhm.model.ejb.oracle.fileexchange;

import com.ec.eccore.controller.ejb.UnableToMakeBusinessAction;
import com.ec.eccore.controller.event.AbstractBusinessAction;
import com.ec.eccore.controller.event.SchedulerUserEvent;
import com.ec.eccore.controller.event.UserEvent;

import java.io.File;
import java.sql.Connection;
import java.util.Arrays;

import org.quartz.JobExecutionContext;

/**
 * Base of the file exchange actions: the files of a folder, and the Quartz context of a scheduled
 * run.
 */
public abstract class AbstractBusinessExchangeAction extends AbstractBusinessAction {

	private JobExecutionContext jobExecutionContext;

	/** The broker connection of this action; none until execute opens one. */
	private Connection msgbrokerConn;

	public void init(SchedulerUserEvent event) throws UnableToMakeBusinessAction {
		init((UserEvent) event);
		this.jobExecutionContext = event.getQuartzContext();
	}

	protected JobExecutionContext getJobExecutionContext() {
		return jobExecutionContext;
	}

	protected Connection getMsgbrokerConn() {
		return msgbrokerConn;
	}

	/**
	 * The files in dir whose names end with extension, sorted by name, or null when dir is not a
	 * directory.
	 */
	protected File[] getFiles(String dir, String extension) {
		if (dir == null || !new File(dir).isDirectory()) {
			return null;
		}
		File[] files = new File(dir).listFiles((folder, name) -> name.endsWith(extension));
		Arrays.sort(files);
		return files;
	}
}
