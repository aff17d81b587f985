package com.belbeno.nex.scheduler.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.scheduler.system.dao.BackupDetails;
import com.belbeno.nex.scheduler.system.dao.ScheduledJobDetail;
import com.belbeno.nexpose.scheduler.DummyScheduleRepository;
import com.belbeno.nexpose.scheduler.RawScheduleGlobalRepo;
import com.belbeno.nexpose.scheduler.RawScheduleService;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.utils.ConnectionProvider;
import org.quartz.utils.DBConnectionManager;

/**
 * A repeating backup schedule is kept in the database: a new system scheduler, as after the console's
 * restart, reads it back, and its details stand in their table until it is removed.
 */
class SystemSchedulerServiceTest
{
	@Test
	void backupScheduleOutlastsTheScheduler() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("system_scheduler_test"))
		{
			DBConnectionManager.getInstance().addConnectionProvider("systemSchedulerTest", new ConnectionProvider()
			{
				@Override
				public Connection getConnection() throws SQLException
				{
					return schema.getDataSource().getConnection();
				}

				@Override
				public void shutdown()
				{
				}

				@Override
				public void initialize()
				{
				}
			});
			Properties properties = new Properties();
			properties.put("org.quartz.scheduler.instanceName", "system");
			properties.put("org.quartz.scheduler.skipUpdateCheck", "true");
			properties.put("org.quartz.threadPool.threadCount", "1");
			properties.put("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
			properties.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate");
			properties.put("org.quartz.jobStore.dataSource", "systemSchedulerTest");
			RawScheduleService rawScheduleService = new RawScheduleService();
			rawScheduleService.setRawScheduleGlobalRepo(new RawScheduleGlobalRepo().setQueries(schema.queries("schedules.xml"))
				.setDataSource(schema.getDataSource()));
			rawScheduleService.setDummyScheduleRepository(new DummyScheduleRepository());

			long start = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
			Scheduler first = new StdSchedulerFactory(properties).getScheduler();
			SystemSchedulerService service = new SystemSchedulerService();
			service.setScheduler(first);
			service.setRawScheduleService(rawScheduleService);
			service.scheduleBackup(new ScheduledJobDetail<>(new BackupDetails(true, "nightly", false, 30),
				service.createBackupTrigger("daily", 1, start), true));
			first.shutdown();

			Scheduler second = new StdSchedulerFactory(properties).getScheduler();
			try
			{
				SystemSchedulerService restarted = new SystemSchedulerService();
				restarted.setScheduler(second);
				restarted.setRawScheduleService(rawScheduleService);
				ScheduledJobDetail<BackupDetails> backup = restarted.getScheduledBackupDetails();
				assertEquals("nightly", backup.getJobType().getDescription());
				assertEquals(30, backup.getJobType().getCancellationWindow());
				assertEquals(start, backup.getTrigger().getNextFireTime().getTime(), 1000);
				assertTrue(backup.isEnabled());
				assertEquals(Collections.singletonList("backup nightly 30"),
					schema.column("SELECT schedule_id || ' ' || description || ' ' || cancellation_period FROM scheduled_backup_details"));

				restarted.removeBackupSchedule();
				assertNull(restarted.getScheduledBackupDetails());
				assertEquals(Collections.emptyList(), schema.column("SELECT schedule_id FROM scheduled_backup_details"));
			}
			finally
			{
				second.shutdown();
			}
		}
	}
}
