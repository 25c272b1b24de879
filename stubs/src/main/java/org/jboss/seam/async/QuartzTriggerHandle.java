/*
 * Stand-in for JBoss Seam 2's org.jboss.seam.async.QuartzTriggerHandle, written for this project
 * from its callers: the handle of a scheduled @Asynchronous call.
 */
package org.jboss.seam.async;

import java.util.concurrent.Future;

public class QuartzTriggerHandle {
	private final String triggerName;
	private volatile Future<?> future;

	public QuartzTriggerHandle(String triggerName) {
		this.triggerName = triggerName;
	}

	public void setFuture(Future<?> future) {
		this.future = future;
	}

	/** stops the schedule; a run under way ends normally */
	public void cancel() {
		if (future != null) {
			future.cancel(false);
		}
	}

	@Override
	public String toString() {
		return triggerName;
	}
}
