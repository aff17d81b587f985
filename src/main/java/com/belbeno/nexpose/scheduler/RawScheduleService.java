/*
 * Sends schedule reads and writes to one of two repositories based on name suffixes. Backup and
 * maintenance work goes to RawScheduleGlobalRepo and everything else goes to
 * RawScheduleRepository, and deleting a global schedule also clears requests in the dummy
 * repository. The repositories are injected through setters, so all three must be set before
 * delete, save or getRawSchedule is called. countRequests counts the requests recorded for a
 * schedule by first picking the job type that identifies them.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.scheduler.system.dao.BackupDetails;
import com.belbeno.nex.scheduler.system.dao.MaintenanceDetails;

import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
public class RawScheduleService {
	private RawScheduleRepository m_scheduleRepository;
	private RawScheduleGlobalRepo m_rawScheduleGlobalRepo;
	private DummyScheduleRepository m_dummyScheduleRepository;
	
	public void setScheduleRepository(RawScheduleRepository scheduleRepository) {
		m_scheduleRepository = scheduleRepository;
	}
	
	public void setRawScheduleGlobalRepo(RawScheduleGlobalRepo rawScheduleGlobalRepo) {
		m_rawScheduleGlobalRepo = rawScheduleGlobalRepo;
	}

	public void setDummyScheduleRepository(DummyScheduleRepository dummyScheduleRepository) {
		m_dummyScheduleRepository = dummyScheduleRepository;
	}

	public void delete(RawSchedule schedule) {
		// Routing uses the site (job group) suffix, so both "BACKUP_TASK" and "X_MAINTENANCE_TASK"
		// go to the global repository.
		if(schedule.getSite().endsWith("BACKUP_TASK") || schedule.getSite().endsWith("MAINTENANCE_TASK")) {
			m_rawScheduleGlobalRepo.deleteSchedule(schedule);
			m_dummyScheduleRepository.clearRequest();
		}
		else
			m_scheduleRepository.deleteSchedule(schedule);
	}
	
	public void save(RawSchedule schedule) {
		// Routing uses the job class name, and the blackout checks come first; "BlackoutFinishJob"
		// does not end with "BlackoutJob", so it has its own test.
		if(schedule.getJob().endsWith("BlackoutJob") || schedule.getJob().endsWith("BlackoutFinishJob"))
			m_scheduleRepository.saveBlackout(schedule);
		else if (schedule.getJob().endsWith("BackupJob") || schedule.getJob().endsWith("MaintenanceJob")) {
			m_rawScheduleGlobalRepo.saveBackup(schedule, RawScheduleGlobalRepo.TriggerType.BLOB);
		}
		else {
			// Repeating schedules are stored with a blob trigger, and all others with a one-shot
			// simple trigger.
			if (schedule.isRepeatable())
				m_scheduleRepository.saveSchedule(schedule);
			else
				m_scheduleRepository.saveNonRepeatSchedule(schedule);
		}
	}

	public int countRequests(String scheduleID, String jobName) {
		int count = 0;
		Collection<?> requests;
		// Backup and maintenance requests are looked up by a fixed job name, and any other job by
		// a payload class; "backup" in any case selects DummyBackupJob.
		if(jobName.equalsIgnoreCase("BACKUP")){
			DummyScheduleRepository dummyRepository = new DummyScheduleRepository();
			requests = dummyRepository.getRequests(scheduleID, jobName, "DummyBackupJob");
		}
		else if(jobName.equalsIgnoreCase("DBMAINTENANCE")) {
			DummyScheduleRepository dummyRepository = new DummyScheduleRepository();
			requests = dummyRepository.getRequests(scheduleID, jobName, "DummyMaintenanceJob");
		}
		else {
			DummyScheduleRepository dummyRepository = new DummyScheduleRepository();
			requests = dummyRepository.getRequests(scheduleID, jobName, getPayload(scheduleID));
		}

		// A null collection counts as zero.
		if(requests != null)
			count = requests.size();

		return count;
	}

	public RawSchedule getRawSchedule(String jobName, String jobGroup) {
		RawSchedule schedule;
		// Only the exact group "BACKUP_TASK" reads from the global repository; maintenance groups
		// go to the scan repository, whereas delete matches by suffix.
		if(jobGroup.equals("BACKUP_TASK"))
			schedule = m_rawScheduleGlobalRepo.getRawSchedule(jobName, jobGroup);
		else
			schedule = m_scheduleRepository.getRawSchedule(jobName, jobGroup);

		return schedule;
	}

	public void insertBackupDetails(BackupDetails details) {
		m_rawScheduleGlobalRepo.insertScheduledBackupDetails(details.getScheduleID().toString(), details.isPlatformIndependent(),
				details.getDescription(), details.shouldPauseLocalScans(), details.getCancellationWindow());
	}

	public void insertMaintenanceDetails(MaintenanceDetails details) {
		m_rawScheduleGlobalRepo.insertScheduledMaintenanceDetails(details.getScheduleID().toString(), details.performCleanup(),
				details.performCompression(), details.performReindex(), details.shouldPauseLocalScans(),
				details.getCancellationWindow());
	}

	/**
	 * "PAUSE" in any case selects PauseScanPayload and anything else selects StartScanPayload; if
	 * the class cannot be loaded, the error is logged and null is returned.
	 */
	private Class<?> getPayload(String scheduleID){
		Class<?> aClass = null;
		try {
			if(scheduleID.equalsIgnoreCase("PAUSE"))
				aClass = Class.forName("com.belbeno.nexpose.scheduler.PauseScanPayload");
			else
				aClass = Class.forName("com.belbeno.nexpose.scheduler.StartScanPayload");
		} catch (ClassNotFoundException e) {
			LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not determine job type.", e);
		}
		return aClass;
	}
}
