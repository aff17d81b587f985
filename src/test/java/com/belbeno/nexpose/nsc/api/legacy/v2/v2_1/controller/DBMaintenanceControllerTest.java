package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.scheduler.system.SystemSchedulerService;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.BackupResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.MaintenanceResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.nexpose.nsc.controller.validation.BackupResourceValidator;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.MaintenanceResourceValidator;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.Collection;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Scheduling the database maintenance and backup through the v2.1 API, in a scheduler that is not started.
 */
class DBMaintenanceControllerTest
{
	private static final HttpServletResponse RESPONSE = (HttpServletResponse)Proxy.newProxyInstance(
		DBMaintenanceControllerTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> null);

	private Scheduler m_scheduler;
	private DBMaintenanceController m_controller;

	@BeforeEach
	void createController() throws Exception
	{
		Properties properties = new Properties();
		properties.put("org.quartz.scheduler.instanceName", "system-test-" + System.nanoTime());
		properties.put("org.quartz.scheduler.skipUpdateCheck", "true");
		properties.put("org.quartz.threadPool.threadCount", "1");
		properties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		m_scheduler = new StdSchedulerFactory(properties).getScheduler();
		SystemSchedulerService service = new SystemSchedulerService();
		service.setBackupJobClass(NoJob.class.getName());
		service.setMaintenanceJobClass(NoJob.class.getName());
		service.setScheduler(m_scheduler);
		m_controller = new DBMaintenanceController();
		m_controller.setSystemSchedulerService(service);
		m_controller.setMaintenanceResourceValidator(new MaintenanceResourceValidator());
		m_controller.setBackupResourceValidator(new BackupResourceValidator());
	}

	@AfterEach
	void shutdown() throws Exception
	{
		m_scheduler.shutdown();
	}

	/** A repeating maintenance that started a week ago next runs at its time of day, after now. */
	@Test
	void repeatingMaintenanceIsReadBackWithItsNextRun() throws Exception
	{
		Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_MONTH, -7);
		start.add(Calendar.HOUR_OF_DAY, 1);
		MaintenanceResource maintenance = new MaintenanceResource();
		maintenance.setDoCleanUp(true);
		maintenance.setReindex(false);
		maintenance.setDoCompress(false);
		maintenance.setEnabled(true);
		maintenance.setStartDate(start.getTimeInMillis());
		maintenance.setCancellationWindow(30);
		RepeatScanSettingsResource repeat = new RepeatScanSettingsResource();
		repeat.setType("daily");
		repeat.setInterval(1);
		maintenance.setRepeatScanSettings(repeat);

		m_controller.scheduleDBMaintenance(maintenance, null, RESPONSE);

		Collection<MaintenanceResource> scheduled = m_controller.getScheduledDBMaintenance(null, RESPONSE);
		assertEquals(1, scheduled.size());
		MaintenanceResource read = scheduled.iterator().next();
		assertEquals("daily", read.getRepeatMaintenanceSettings().getType());
		assertEquals(1, read.getRepeatMaintenanceSettings().getInterval());
		assertTrue(read.getCleanup());
		assertFalse(read.getReindex());
		assertEquals(30, read.getCancellationWindow());
		long untilNextRun = read.getNextRunDate() - System.currentTimeMillis();
		assertTrue(untilNextRun > 0 && untilNextRun <= TimeUnit.HOURS.toMillis(1), "next run in " + untilNextRun + " ms");
	}

	/** A one-time backup is kept until its schedule is removed; a disabled one is kept too. */
	@Test
	void backupScheduleIsRemoved() throws Exception
	{
		BackupResource backup = new BackupResource();
		backup.setPlatformIndependent(true);
		backup.setDescription("nightly");
		backup.setEnabled(false);
		backup.setStartDate(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1));

		m_controller.scheduleDBBackup(backup, null, RESPONSE);
		Collection<BackupResource> scheduled = m_controller.getScheduledDBBackup(null, RESPONSE);
		assertEquals(1, scheduled.size());
		BackupResource read = scheduled.iterator().next();
		assertFalse(read.isEnabled());
		assertEquals("nightly", read.getDescription());
		assertEquals(backup.getStartDate(), read.getNextRunDate());

		m_controller.scheduleDBBackup(null, RESPONSE);
		assertTrue(m_controller.getScheduledDBBackup(null, RESPONSE).isEmpty());
	}

	/** The job class of the test's schedules: the scheduler is never started, so it never runs. */
	public static class NoJob implements org.quartz.Job
	{
		@Override
		public void execute(org.quartz.JobExecutionContext context)
		{
			throw new IllegalStateException("not run in this test");
		}
	}
}
