package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.nsc.scan.ScanRetentionJobHandler;
import com.belbeno.nexpose.scan.ScanRetentionJob;
import com.belbeno.scheduler.JobExecutionException;

import org.joda.time.Period;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The daily report and scan retention jobs of a silo.
 */
class ReportRetentionJobHandlerTest
{
	/**
	 * A run that fails, as when the database cannot be read, leaves the next day's run free to start and fail
	 * again, rather than skipped as still running.
	 */
	@Test
	void retentionRunsAgainAfterAFailedRun()
	{
		GenericApplicationContext beans = new GenericApplicationContext();
		beans.getBeanFactory().registerSingleton("administrationService", new AdministrationService()
		{
			@Override
			public Period getReportRetentionPeriod()
			{
				throw new IllegalStateException("The database cannot be read.");
			}

			@Override
			public Period getScanRetentionPeriod()
			{
				throw new IllegalStateException("The database cannot be read.");
			}
		});
		beans.refresh();
		SiloID silo = new SiloID("retention_test");
		try
		{
			SpringApplicationContextLocator.setApplicationContext(beans);
			ReportRetentionJobHandler reports = new ReportRetentionJobHandler();
			ScanRetentionJobHandler scans = new ScanRetentionJobHandler();
			for (int day = 0; day < 2; day++)
			{
				assertThrows(JobExecutionException.class, () -> reports.execute(null, new ReportRetentionJob(silo)));
				assertThrows(JobExecutionException.class, () -> scans.execute(null, new ScanRetentionJob(silo)));
			}
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			beans.close();
		}
	}
}
