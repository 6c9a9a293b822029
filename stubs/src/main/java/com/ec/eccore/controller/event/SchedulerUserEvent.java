// Stand-in for the host framework's user event of a scheduled run, carrying the Quartz context.
package com.ec.eccore.controller.event;

import org.quartz.JobExecutionContext;

public class SchedulerUserEvent extends UserEvent {

	private final JobExecutionContext quartzContext;

	public SchedulerUserEvent(JobExecutionContext quartzContext) {
		this.quartzContext = quartzContext;
	}

	public JobExecutionContext getQuartzContext() {
		return quartzContext;
	}
}
