/*
 * Writes and removes the schedule rows for backup and maintenance jobs, which the service sends
 * here by job class or site suffix. saveBackup inserts a job-detail row, then a trigger row keyed
 * the same as the job, then a blob row that holds the serialized system trigger, all under the
 * schedule's silo as the scheduler name. deleteSchedule removes those rows in reverse order and
 * then clears the backup and maintenance detail rows by schedule id. getRawSchedule reads one
 * schedule back through RawScheduleRowMapper, and the two insert methods store the per-schedule
 * backup or maintenance settings.
 */
package com.belbeno.nexpose.scheduler;

import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.system.repo.DatabaseRepository;

public class RawScheduleGlobalRepo extends DatabaseRepository<RawScheduleGlobalRepo> {
	/**
	 * Public so callers can choose the trigger-type value written with a backup; the service
	 * always passes BLOB.
	 */
	public enum TriggerType {
		BLOB("BLOB"),
		SIMPLE("SIMPLE");
		
		private String m_value;
		private TriggerType(String value) {
			m_value = value;
		}
		
		public String getValue() {
			return m_value;
		}
	}
	
	/**
	 * The three inserts run in this order because the trigger row names the job by the same
	 * schedule id and site, and the blob row names that trigger.
	 */
	public void saveBackup(RawSchedule schedule, TriggerType triggerType) {
		// job_data comes from buildBackupJobDataMap, whereas the scan repository uses
		// buildJobDataMap.
		m_queryExecutor.update(getSQL("q_saveJobDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite())
						.set("job_class_name", schedule.getJob())
						.set("is_durable", schedule.isRepeatable())
						.set("is_nonconcurrent", false)
						.set("job_data", schedule.buildBackupJobDataMap()));
		
		// The trigger name and group equal the job name and group, so one schedule id and site
		// identify the job, the trigger and the blob; priority 5, end time 0 and misfire
		// instruction 0 are fixed for every backup.
		m_queryExecutor.update(getSQL("q_saveQrtzTrigger"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite())
						.set("next_fire_time", schedule.getNextFireTime())
						.set("prev_fire_time", schedule.getPrevFireTime())
						.set("priority", 5)
						.set("trigger_state", schedule.getTriggerState())
						.set("trigger_type", triggerType.getValue())
						.set("start_time", schedule.getStartTime())
						.set("end_time", 0)
						.set("misfire_instr", 0)
						.set("job_data", new String().getBytes()));		
		// Stores getSystemTrigger as the blob, which RawScheduleRowMapper later deserializes as a
		// Trigger to recover the interval and unit.
		m_queryExecutor.update(getSQL("q_saveQrtzBlob"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite())
						.set("blob_data", schedule.getSystemTrigger()));
	}
	
	/**
	 * Deletes the simple and blob trigger rows first, then the trigger, then the job detail, which
	 * is the reverse of the order in saveBackup.
	 */
	public void deleteSchedule(RawSchedule schedule) {
		m_queryExecutor.update(getSQL("q_deleteQrtzSimpleTriggers"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite()));
		
		m_queryExecutor.update(getSQL("q_deleteQrtzBlob"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite()));
		
		m_queryExecutor.update(getSQL("q_deleteQrtzTrigger"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite()));
		
		m_queryExecutor.update(getSQL("q_deleteJobDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite()));

		// Both detail deletes run whatever the job type, so the same call clears either a backup
		// or a maintenance schedule.
		m_queryExecutor.update(getSQL("q_deleteScheduledBackupDetails"),
				params().set("scheduleID", Contracts.nonNullValue(schedule.getScheduleID(), "schedule id")));

		m_queryExecutor.update(getSQL("q_deleteScheduledMaintenanceDetails"),
				params().set("scheduleID", Contracts.nonNullValue(schedule.getScheduleID(), "schedule id")));
	}

	/**
	 * Returns a RawSchedule even when no row matches; see RawScheduleRowMapper for how zero or
	 * several rows are handled.
	 */
	public RawSchedule getRawSchedule(String jobName, String jobGroup) {
		return m_queryExecutor.query(getSQL("q_getRawSchedule"), 
				params().set("job_name", jobName)
						.set("job_group", jobGroup), new RawScheduleRowMapper());
	}

	/**
	 * Stores the backup settings keyed by schedule id; description, pause flag and cancellation
	 * period are passed through as given.
	 */
	public void insertScheduledBackupDetails(String scheduleID, boolean platformIndependent, String description,
										  boolean pauseLocalScans, long cancellationPeriod) {
		m_queryExecutor.update(getSQL("q_insertScheduledBackupDetails"),
				params().set("scheduleID", Contracts.nonNullValue(scheduleID, "schedule id"))
						.set("platformIndependent", Contracts.nonNullValue(platformIndependent, "platform independent"))
						.set("description", description)
						.set("pauseLocalScans", pauseLocalScans)
						.set("cancellationPeriod", cancellationPeriod));
	}

	/**
	 * Only scheduleID and cleanup go through the null check; compression and reindex are Boolean
	 * and are passed as given, so a null reaches the query.
	 */
	public void insertScheduledMaintenanceDetails(String scheduleID, Boolean cleanup, Boolean compression, Boolean reindex,
											  boolean pauseLocalScans, long cancellationPeriod) {
		m_queryExecutor.update(getSQL("q_insertScheduledMaintenanceDetails"),
				params().set("scheduleID", Contracts.nonNullValue(scheduleID, "schedule id"))
						.set("cleanup", Contracts.nonNullValue(cleanup, "cleanup"))
						.set("compression", compression)
						.set("reindex", reindex)
						.set("pauseLocalScans", pauseLocalScans)
						.set("cancellationPeriod", cancellationPeriod));
	}

	@Override
	protected RawScheduleGlobalRepo self() {
		return this;
	}
}
