/*
 * Persists scan and blackout schedules as job, trigger and scan-detail rows, using the schedule's
 * silo as the scheduler name. saveSchedule and saveNonRepeatSchedule first clear the existing
 * rows, then call the shared save helper, then add the row for their trigger kind: a blob holding
 * the serialized trigger for repeating schedules, or a zero-repeat simple trigger for one-shots.
 * saveBlackout writes its own job, trigger and blob rows without clearing first and without a
 * scan-detail row. deleteSchedule removes the scan details and both trigger sub-tables before the
 * trigger and the job detail.
 */
package com.belbeno.nexpose.scheduler;

import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;

import com.belbeno.nex.system.repo.DatabaseRepository;

public class RawScheduleRepository extends DatabaseRepository<RawScheduleRepository> {
	/**
	 * Private copy of the trigger types; the string value is what goes into the trigger_type
	 * column.
	 */
	private enum TriggerType {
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
	 * Writes job, trigger and blob rows like saveSchedule, but deletes nothing first and adds no
	 * scan-detail row; the trigger type is always BLOB.
	 */
	public void saveBlackout(RawSchedule schedule) {
		m_queryExecutor.update(getSQL("q_saveJobDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite())
						.set("job_class_name", schedule.getJob())
						.set("is_durable", schedule.isRepeatable())
						.set("is_nonconcurrent", false)
						.set("job_data", schedule.buildJobDataMap()));
		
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
						.set("trigger_type", TriggerType.BLOB.getValue())
						.set("start_time", schedule.getStartTime())
						.set("end_time", 0)
						.set("misfire_instr", 0)
						.set("job_data", new String().getBytes()));
		
		m_queryExecutor.update(getSQL("q_saveQrtzBlob"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite())
						.set("blob_data", schedule.getTrigger()));
	}

	/**
	 * Replaces a repeating schedule: the old rows are deleted before the inserts reuse the same id
	 * and site, and the final blob row stores the serialized trigger from getTrigger.
	 */
	public void saveSchedule(RawSchedule schedule) {
		deleteSchedule(schedule);
		save(schedule, TriggerType.BLOB);
		m_queryExecutor.update(getSQL("q_saveQrtzBlob"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite())
						.set("blob_data", schedule.getTrigger()));
	}
	
	/**
	 * Blackout jobs skip the delete, so a one-shot blackout is added without clearing rows stored
	 * under the same id and site. For example, a job ending in "BlackoutJob" skips the delete,
	 * while one ending in "ScanJob" is replaced.
	 */
	public void saveNonRepeatSchedule(RawSchedule schedule) {
		if (!schedule.getJob().endsWith("BlackoutJob")) 
			deleteSchedule(schedule);
		
		save(schedule, TriggerType.SIMPLE);
		
		// A repeat count and interval of 0 make this simple trigger fire once; the row must follow
		// save because it names the trigger that save just inserted.
		m_queryExecutor.update(getSQL("q_saveQrtzSimpleTrigger"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite())
						.set("repeat_count", 0)
						.set("repeat_interval", 0)
						.set("times_triggered", 0));
	}
	
	/**
	 * Scan details are keyed by the integer ids from scheduleIDToInt and siteToInt, while the
	 * trigger and job rows use the string id and site.
	 */
	public void deleteSchedule(RawSchedule schedule) {
		m_queryExecutor.update(getSQL("q_deleteScheduledScanDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("sched_id", schedule.scheduleIDToInt())
						.set("site_id", schedule.siteToInt()));
		
		// Both simple and blob trigger rows are deleted whatever the trigger type, so the same
		// delete serves repeating and one-shot schedules.
		m_queryExecutor.update(getSQL("q_deleteQrtzSimpleTriggers"),
				params().set("sched_name", schedule.getSilo())
				.set("trigger_name", schedule.getScheduleID())
				.set("trigger_group", schedule.getSite()));
		
		m_queryExecutor.update(getSQL("q_deleteQrtzBlob"),
				params().set("sched_name", schedule.getSilo())
						.set("trigger_name", schedule.getScheduleID())
						.set("trigger_group", schedule.getSite()));
		
		// Deleted by job name and group, which save sets equal to the trigger name and group.
		m_queryExecutor.update(getSQL("q_deleteQrtzTrigger"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite()));
		
		m_queryExecutor.update(getSQL("q_deleteJobDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite()));
	}

	public RawSchedule getRawSchedule(String jobName, String jobGroup) {
		return m_queryExecutor.query(getSQL("q_getRawSchedule"), 
				params().set("job_name", jobName)
				.set("job_group", jobGroup), new RawScheduleRowMapper());
	}

	/**
	 * Shared insert of the job detail, the trigger and the scan details; each caller then adds the
	 * matching blob or simple trigger row.
	 */
	private void save(RawSchedule schedule, TriggerType triggerType) {
		m_queryExecutor.update(getSQL("q_saveJobDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("job_name", schedule.getScheduleID())
						.set("job_group", schedule.getSite())
						.set("job_class_name", schedule.getJob())
						.set("is_durable", schedule.isRepeatable())
						.set("is_nonconcurrent", false)
						.set("job_data", schedule.buildJobDataMap()));
		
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
		
		// The template, last scan id and timezone stored here are the values RawScheduleRowMapper
		// reads back.
		m_queryExecutor.update(getSQL("q_saveScheduledScanDetails"),
				params().set("sched_name", schedule.getSilo())
						.set("sched_id", schedule.scheduleIDToInt())
						.set("site_id", schedule.siteToInt())
						.set("scan_template", schedule.getScanTemplate())
						.set("last_scan_id", schedule.getLastScanID())
						.set("timezone", schedule.getTimezone()));
	}

	@Override
	protected RawScheduleRepository self() {
		return this;
	}
}
