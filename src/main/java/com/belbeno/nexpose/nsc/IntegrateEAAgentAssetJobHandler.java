/*
 * Runs the agent asset integration jobs for the scheduler. It accepts the back-fill, resume and
 * repeat jobs and calls the matching method of the agent asset integration service inside a
 * synchronous admin task on the default silo. Any failure becomes a JobExecutionException. It
 * never hands a job back for rescheduling and keeps no schedule data store.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nexpose.nsc.exposure.analytics.asset.integration.AgentAssetIntegrationService;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Scheduler;

/**
 * An implementation of {@link IJobHandler} that can accept {@link IntegrateEAAgentAssetRepeatJob}
 * and process them using the {@link AgentAssetIntegrationService}.
 */
public class IntegrateEAAgentAssetJobHandler implements IJobHandler
{
	@Override
	public boolean accept(IJob job)
	{
		// A resume job also passes the back-fill test, because it subclasses the back-fill job.
		return job instanceof IntegrateEAAgentAssetBackFillJob || job instanceof IntegrateEAAgentAssetResumeJob ||
			job instanceof IntegrateEAAgentAssetRepeatJob;
	}

	@Override
	public IJob execute(final Scheduler scheduler, final IJob job) throws JobExecutionException
	{
		if(!accept(job))
		{
			throw new JobExecutionException("Incorrect Input Job: " + job);
		}

		final AgentAssetIntegrationService agentAssetIntegrationService = NSCAvoidUsingMeBeanProvider.getAgentAssetIntegrationService();
		try
		{
			// This runs synchronously, so execute returns only after the integration has finished.
			new AdminSiloTask<Void>("import-agent-assets", SiloID.DEFAULT_SILO_ID, () -> {
				// Resume must be tested before back-fill. In the reverse order a resume job would
				// run a full back-fill and its paths would be ignored.
				if (job instanceof IntegrateEAAgentAssetResumeJob)
				{
					agentAssetIntegrationService.resumeDownloadAndIntegrateAssets(((IntegrateEAAgentAssetResumeJob) job).getIncompleteIntegrationPaths());
				}
				else if (job instanceof IntegrateEAAgentAssetBackFillJob)
				{
					agentAssetIntegrationService.backFillDownloadAndIntegrateAssets();
				}
				else
				{
					agentAssetIntegrationService.downloadAndIntegrateAssets();
				}
				return null;
			}).runSynchronously();
		}
		catch (Throwable e)
		{
			throw new JobExecutionException("Unable to handle the EA asset integration job", e);
		}

		// There is no repeat job to re-add to the schedule.
		return null;
	}

	@Override
	public IScheduleDataStore getDataStore()
	{
		// No schedule data store needed
		return null;
	}

	@Override
	public boolean isNaturallyThreaded()
	{
		// Do not use any threads.
		return false;
	}
}
