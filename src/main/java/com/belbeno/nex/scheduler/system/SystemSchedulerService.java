package com.belbeno.nex.scheduler.system;

import static com.belbeno.scheduler.Scheduler.SCHEDULE_DATE_FORMAT;
import static com.belbeno.util.TimeUtils.hms;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scheduler.system.dao.BackupDetails;
import com.belbeno.nex.scheduler.system.dao.ISystemJobDetails;
import com.belbeno.nex.scheduler.system.dao.MaintenanceDetails;
import com.belbeno.nex.scheduler.system.dao.ScheduledJobDetail;
import com.belbeno.nex.scheduler.system.triggers.AbstractQuartzTrigger;
import com.belbeno.nex.scheduler.system.triggers.RepeaterTrigger;
import com.belbeno.nex.scheduler.system.triggers.TriggerIdentifier;
import com.belbeno.nexpose.scheduler.RawSchedule;
import com.belbeno.nexpose.scheduler.RawScheduleService;
import com.belbeno.scheduler.ScheduleType;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Date;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.Trigger.TriggerState;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;

/**
 * Schedules the console's system jobs: the database backup and the database maintenance, each at most
 * once. A job runs in the system scheduler as its job class (by default the console's BackupJob or
 * MaintenanceJob), which finds this service and the other services that it needs in the scheduler's
 * context; its details are kept in the job's data and in the tables of the scheduled backup and maintenance, and a
 * disabled schedule is kept with its trigger paused.
 */
public class SystemSchedulerService
{
	private static final String BACKUP_GROUP = "BACKUP_TASK";
	private static final String MAINTENANCE_GROUP = "MAINTENANCE_TASK";
	private static final String BACKUP_ID = "backup";
	private static final String MAINTENANCE_ID = "maintenance";

	private static final String DESCRIPTION = "description";
	private static final String PLATFORM_INDEPENDENT = "platformIndependent";
	private static final String COMPRESSION = "compression";
	private static final String REINDEX = "reindex";
	private static final String CLEANUP = "cleanup";
	private static final String PAUSE_LOCAL_SCANS = "pauseLocalScans";
	private static final String CANCELLATION_WINDOW = "cancellationWindow";

	private Scheduler m_scheduler;
	private RawScheduleService m_rawScheduleService;
	private String m_backupJobClass = "com.belbeno.nexpose.nsc.scheduler.BackupJob";
	private String m_maintenanceJobClass = "com.belbeno.nexpose.nsc.scheduler.MaintenanceJob";

	/**
	 * Sets the system scheduler and puts this service into its context, where the system jobs find it.
	 */
	public void setScheduler(Scheduler scheduler) throws org.quartz.SchedulerException
	{
		m_scheduler = scheduler;
		m_scheduler.getContext().put("systemSchedulerService", this);
	}

	/**
	 * @param rawScheduleService Keeps the details of the scheduled backup and maintenance in their tables.
	 */
	public void setRawScheduleService(RawScheduleService rawScheduleService)
	{
		m_rawScheduleService = rawScheduleService;
	}

	/**
	 * @param backupJobClass The name of the job class that runs a scheduled backup.
	 */
	public void setBackupJobClass(String backupJobClass)
	{
		m_backupJobClass = backupJobClass;
	}

	/**
	 * @param maintenanceJobClass The name of the job class that runs a scheduled maintenance.
	 */
	public void setMaintenanceJobClass(String maintenanceJobClass)
	{
		m_maintenanceJobClass = maintenanceJobClass;
	}

	/**
	 * @param type The schedule type, such as "daily" or "monthly-day"; the trigger is the maintenance job's.
	 * @param interval The number of units of the type between runs; 0 runs once.
	 * @param startDate The first run, in milliseconds since the epoch.
	 */
	public Trigger createMaintenanceTrigger(String type, int interval, Long startDate) throws SchedulerException
	{
		return createTrigger(MAINTENANCE_ID, MAINTENANCE_GROUP, type, interval, startDate);
	}

	/**
	 * @see #createMaintenanceTrigger(String, int, Long)
	 */
	public Trigger createBackupTrigger(String type, int interval, Long startDate) throws SchedulerException
	{
		return createTrigger(BACKUP_ID, BACKUP_GROUP, type, interval, startDate);
	}

	/**
	 * Replaces the maintenance schedule.
	 */
	public void scheduleMaintenance(ScheduledJobDetail<MaintenanceDetails> jobDetail) throws SchedulerException
	{
		MaintenanceDetails details = jobDetail.getJobType();
		JobDataMap data = jobData(details);
		data.put(COMPRESSION, details.performCompression());
		data.put(REINDEX, details.performReindex());
		data.put(CLEANUP, details.performCleanup());
		schedule(jobDetail, m_maintenanceJobClass, new JobKey(MAINTENANCE_ID, MAINTENANCE_GROUP), data);
		if (m_rawScheduleService != null)
			m_rawScheduleService.insertMaintenanceDetails(details);
	}

	/**
	 * Replaces the backup schedule.
	 */
	public void scheduleBackup(ScheduledJobDetail<BackupDetails> jobDetail) throws SchedulerException
	{
		BackupDetails details = jobDetail.getJobType();
		JobDataMap data = jobData(details);
		data.put(DESCRIPTION, details.getDescription());
		data.put(PLATFORM_INDEPENDENT, details.isPlatformIndependent());
		schedule(jobDetail, m_backupJobClass, new JobKey(BACKUP_ID, BACKUP_GROUP), data);
		if (m_rawScheduleService != null)
			m_rawScheduleService.insertBackupDetails(details);
	}

	/**
	 * @return The maintenance schedule, or null when there is none.
	 */
	public ScheduledJobDetail<MaintenanceDetails> getScheduledMaintenanceDetails() throws SchedulerException
	{
		MaintenanceDetails details = toMaintenanceDetails(getJobData(new JobKey(MAINTENANCE_ID, MAINTENANCE_GROUP)));
		return details == null ? null : scheduled(details, new TriggerKey(MAINTENANCE_ID, MAINTENANCE_GROUP));
	}

	/**
	 * @return The backup schedule, or null when there is none.
	 */
	public ScheduledJobDetail<BackupDetails> getScheduledBackupDetails() throws SchedulerException
	{
		BackupDetails details = toBackupDetails(getJobData(new JobKey(BACKUP_ID, BACKUP_GROUP)));
		return details == null ? null : scheduled(details, new TriggerKey(BACKUP_ID, BACKUP_GROUP));
	}

	/**
	 * @return The details of the scheduled maintenance, or null when none is scheduled or they can't be read.
	 */
	public MaintenanceDetails getMaintenanceDetails()
	{
		try
		{
			return toMaintenanceDetails(getJobData(new JobKey(MAINTENANCE_ID, MAINTENANCE_GROUP)));
		}
		catch (SchedulerException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to read the scheduled maintenance.", e);
			return null;
		}
	}

	/**
	 * @return The details of the scheduled backup, or null when none is scheduled or they can't be read.
	 */
	public BackupDetails getBackupDetails()
	{
		try
		{
			return toBackupDetails(getJobData(new JobKey(BACKUP_ID, BACKUP_GROUP)));
		}
		catch (SchedulerException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to read the scheduled backup.", e);
			return null;
		}
	}

	public void removeMaintenanceSchedule() throws SchedulerException
	{
		remove(new JobKey(MAINTENANCE_ID, MAINTENANCE_GROUP));
	}

	public void removeBackupSchedule() throws SchedulerException
	{
		remove(new JobKey(BACKUP_ID, BACKUP_GROUP));
	}

	/**
	 * @return A row of the console's schedule table for each enabled system job: its name, next run, the time
	 *         until then and its repetition.
	 */
	public String printSchedule()
	{
		StringBuilder output = new StringBuilder();
		try
		{
			for (ScheduledJobDetail<?> job : new ScheduledJobDetail<?>[] { getScheduledBackupDetails(), getScheduledMaintenanceDetails() })
			{
				if (job == null || !job.isEnabled() || !job.hasNextFireTime())
					continue;
				Date next = job.getTrigger().getNextFireTime();
				String repeat = job.getTrigger() instanceof AbstractQuartzTrigger
					? "every " + ((AbstractQuartzTrigger) job.getTrigger()).getRepeatInterval() + " ("
						+ TriggerIdentifier.userInterfaceName((AbstractQuartzTrigger) job.getTrigger()) + ")"
					: "once";
				output.append(String.format("| %-70s | %-22s | %-12s | %-60s |%n", "System " + job.getJobType().getName(),
					SCHEDULE_DATE_FORMAT.format(next), hms(Math.max(0, next.getTime() - System.currentTimeMillis()) / 1000L, true),
					repeat));
			}
		}
		catch (SchedulerException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to print the system schedule.", e);
		}
		return output.toString();
	}

	private Trigger createTrigger(String name, String group, String type, int interval, Long startDate) throws SchedulerException
	{
		if (startDate == null)
			throw new SchedulerException(SchedulerException.ErrorCode.START_DATE, "A system schedule needs a start date.");
		if (interval == 0)
		{
			return TriggerBuilder.newTrigger()
				.withIdentity(name, group)
				.withSchedule(SimpleScheduleBuilder.simpleSchedule().withMisfireHandlingInstructionFireNow())
				.startAt(new Date(startDate))
				.build();
		}
		ScheduleType scheduleType = ScheduleType.parse(type);
		if (scheduleType == null || scheduleType == ScheduleType.UNDEFINED)
			throw new SchedulerException(SchedulerException.ErrorCode.SCHEDULE_TYPE, "Unknown schedule type: " + type);
		if (interval < 0)
			throw new SchedulerException(SchedulerException.ErrorCode.REPEAT_INTERVAL, "Invalid repeat interval: " + interval);
		return new RepeaterTrigger(name, group, Instant.ofEpochMilli(startDate).atZone(ZoneId.systemDefault()), scheduleType, interval);
	}

	private JobDataMap jobData(ISystemJobDetails details)
	{
		JobDataMap data = new JobDataMap();
		data.put(PAUSE_LOCAL_SCANS, details.shouldPauseLocalScans());
		data.put(CANCELLATION_WINDOW, details.getCancellationWindow());
		return data;
	}

	private void schedule(ScheduledJobDetail<?> jobDetail, String jobClass, JobKey key, JobDataMap data)
		throws SchedulerException
	{
		try
		{
			JobDetail job = JobBuilder.newJob(Class.forName(jobClass).asSubclass(Job.class)).withIdentity(key).usingJobData(data)
				.storeDurably().build();
			Trigger trigger = jobDetail.getTrigger();
			m_scheduler.deleteJob(key);
			m_scheduler.scheduleJob(job, trigger);
			if (!jobDetail.isEnabled())
				m_scheduler.pauseTrigger(trigger.getKey());
		}
		catch (org.quartz.SchedulerException | ClassNotFoundException e)
		{
			throw new SchedulerException("Unable to schedule the " + key.getName() + ".", e);
		}
	}

	private JobDataMap getJobData(JobKey key) throws SchedulerException
	{
		try
		{
			JobDetail job = m_scheduler.getJobDetail(key);
			return job == null ? null : job.getJobDataMap();
		}
		catch (org.quartz.SchedulerException e)
		{
			throw new SchedulerException("Unable to read the " + key.getName() + " schedule.", e);
		}
	}

	private <T extends ISystemJobDetails> ScheduledJobDetail<T> scheduled(T details, TriggerKey key) throws SchedulerException
	{
		try
		{
			Trigger trigger = m_scheduler.getTrigger(key);
			boolean enabled = trigger != null && m_scheduler.getTriggerState(key) != TriggerState.PAUSED;
			return new ScheduledJobDetail<>(details, trigger, enabled);
		}
		catch (org.quartz.SchedulerException e)
		{
			throw new SchedulerException("Unable to read the " + key.getName() + " trigger.", e);
		}
	}

	private void remove(JobKey key) throws SchedulerException
	{
		try
		{
			m_scheduler.deleteJob(key);
			if (m_rawScheduleService != null)
			{
				RawSchedule schedule = new RawSchedule();
				schedule.setSilo(m_scheduler.getSchedulerName());
				schedule.setSite(key.getGroup());
				schedule.setScheduleID(key.getName());
				m_rawScheduleService.delete(schedule);
			}
		}
		catch (org.quartz.SchedulerException e)
		{
			throw new SchedulerException("Unable to remove the " + key.getName() + " schedule.", e);
		}
	}

	private static MaintenanceDetails toMaintenanceDetails(JobDataMap data)
	{
		return data == null ? null : new MaintenanceDetails((Boolean) data.get(COMPRESSION), (Boolean) data.get(REINDEX),
			(Boolean) data.get(CLEANUP), data.getBoolean(PAUSE_LOCAL_SCANS), data.getInt(CANCELLATION_WINDOW));
	}

	private static BackupDetails toBackupDetails(JobDataMap data)
	{
		return data == null ? null : new BackupDetails((Boolean) data.get(PLATFORM_INDEPENDENT), data.getString(DESCRIPTION),
			data.getBoolean(PAUSE_LOCAL_SCANS), data.getInt(CANCELLATION_WINDOW));
	}
}
