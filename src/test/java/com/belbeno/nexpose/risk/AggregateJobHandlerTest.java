package com.belbeno.nexpose.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.assets.AssetRetentionJob;
import com.belbeno.nexpose.report.ReportRetentionJob;
import com.belbeno.nexpose.scan.ScanRetentionJob;
import com.belbeno.scheduler.IJob;
import com.belbeno.scheduler.IJobHandler;
import com.belbeno.scheduler.IScheduleDataStore;
import com.belbeno.scheduler.JobExecutionException;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.Scheduler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A silo's retention jobs run as one aggregate job, each by the first handler that takes it.
 */
class AggregateJobHandlerTest
{
	private static final SiloID SILO = new SiloID("north");

	/** A handler of one job type that records, in a shared log, each job it runs. */
	private static IJobHandler handler(String name, Class<? extends IJob> type, List<String> log)
	{
		return new IJobHandler()
		{
			@Override
			public boolean accept(IJob job)
			{
				return type.isInstance(job);
			}

			@Override
			public IJob execute(Scheduler scheduler, IJob job) throws JobExecutionException
			{
				log.add(name + ":" + job.getUniqueID());
				if (job instanceof ReportRetentionJob)
					throw new JobExecutionException("report store unavailable");
				return null;
			}

			@Override
			public boolean isNaturallyThreaded()
			{
				return false;
			}

			@Override
			public IScheduleDataStore getDataStore()
			{
				return null;
			}
		};
	}

	private static AggregateJob aggregate(IJob... jobs)
	{
		AggregateJob aggregate = new AggregateJob("retention-north", new Schedule(), "Retention");
		for (IJob job : jobs)
			aggregate.addJob(job);
		return aggregate;
	}

	@Test
	void runsEachChildByTheFirstHandlerThatTakesItInOrder() throws Exception
	{
		List<String> log = new ArrayList<>();
		AggregateJobHandler handler = new AggregateJobHandler(Arrays.asList(handler("scans", ScanRetentionJob.class, log),
				handler("assets", AssetRetentionJob.class, log), handler("any", IJob.class, log)));

		handler.execute(null, aggregate(new AssetRetentionJob(SILO), new ScanRetentionJob(SILO)));

		assertEquals(Arrays.asList("assets:AssetRetentionJob-" + SILO, "scans:ScanRetentionJob-" + SILO), log);
	}

	@Test
	void stopsAtAChildThatFailsOrThatNoHandlerTakes()
	{
		List<String> log = new ArrayList<>();
		AggregateJobHandler handler = new AggregateJobHandler(Arrays.asList(handler("scans", ScanRetentionJob.class, log),
				handler("reports", ReportRetentionJob.class, log)));

		assertThrows(JobExecutionException.class,
				() -> handler.execute(null, aggregate(new ReportRetentionJob(SILO), new ScanRetentionJob(SILO))));
		assertThrows(JobExecutionException.class,
				() -> handler.execute(null, aggregate(new AssetRetentionJob(SILO), new ScanRetentionJob(SILO))));
		assertEquals(Arrays.asList("reports:ReportRetentionJob-" + SILO), log);

		assertThrows(JobExecutionException.class, () -> handler.execute(null, new ScanRetentionJob(SILO)));
		assertThrows(IllegalArgumentException.class, () -> new AggregateJobHandler(new ArrayList<>()));
	}

	@Test
	void anAggregateHoldsTheJobsOfOneSiloOnly()
	{
		AggregateJob aggregate = aggregate(new AssetRetentionJob(SILO));
		assertTrue(aggregate.hasSiloJob(new SiloID("north")));

		assertThrows(RuntimeException.class, () -> aggregate.addJob(new ScanRetentionJob(new SiloID("south"))));
		assertThrows(RuntimeException.class, () -> aggregate.addJob(new AggregateJob("other", new Schedule(), "Other")));
		assertEquals(1, aggregate.getJobs().size());
	}
}
