/*
 * Logs the JVM's total, maximum and free memory, and the used amount, in megabytes each time the
 * Quartz timer fires scheduleGetMemoryUsageInfo; the @IntervalDuration value passed by the caller
 * sets how often.
 */
package ch.admin.smclient.service;

import java.util.Date;

import org.jboss.seam.annotations.AutoCreate;
import org.jboss.seam.annotations.In;
import org.jboss.seam.annotations.Logger;
import org.jboss.seam.annotations.Name;
import org.jboss.seam.annotations.async.Asynchronous;
import org.jboss.seam.annotations.async.Expiration;
import org.jboss.seam.annotations.async.IntervalDuration;
import org.jboss.seam.async.QuartzTriggerHandle;
import org.jboss.seam.log.Log;

@AutoCreate
@Name("getMemoryUsageInfo")
public class GetMemoryUsageInfo {

	@Logger
	private Log log;
	
	@In
	private QuartzTriggerHandle timer;

	@Asynchronous 
	public QuartzTriggerHandle scheduleGetMemoryUsageInfo(@Expiration Date when, @IntervalDuration Long interval) {
		
		log.info("Scheduled execution. Starting get memory usage information.");	
		
		long totalMem = getMemoryInMb(getTotalMemory());
		log.info("Total amount of memory in the JVM is {0} MB", totalMem);
		long maxMemory = getMemoryInMb(getMaxMemory());
		log.info("Maximum amount of memory that the JVM attempts to use is {0} MB", maxMemory);
		long freeMemory = getMemoryInMb(getFreeMemory());
		// Usage is total minus free after each was rounded down, e.g. total 512 MB and free 200 MB
		// gives 312 MB; this can differ by one from converting the exact byte difference.
		log.info("Amount of free memory in the JVM now is {0} MB, current usage is {1} MB", freeMemory, totalMem - freeMemory);
		
		return timer;
		
	}
		
	public long getTotalMemory() {
		return Runtime.getRuntime().totalMemory();
	}
	
	public long getFreeMemory() {
		return Runtime.getRuntime().freeMemory();
	}
	
	public Long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Integer division rounds down, e.g. 1,572,864 bytes gives 1 MB.
	 */
	public long getMemoryInMb(long memoryInByte) {
		return memoryInByte /1024/1024;
	}
}
