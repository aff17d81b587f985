/*
 * Rebuilds a RawSchedule from a result set that holds job, trigger, blob and scan columns. Each
 * row is copied into one shared RawSchedule through an anonymous BaseRowMapper, so with several
 * rows the last one wins, and with none a fresh RawSchedule is returned untouched. Two serialized
 * blobs are read: job_data yields a JobDataMap whose PAYLOAD entry gives the duration and the
 * resumable flag, and blob_data yields a Quartz Trigger that gives the interval and its unit.
 * Deserialization failures are logged or printed and fall back to defaults rather than ending the
 * read.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.log.LoggerConstants;
import com.belbeno.scheduler.AbstractQuartzTrigger;
import com.belbeno.scheduler.MonthlyDateTrigger;
import com.belbeno.scheduler.MonthlyDayTrigger;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.quartz.JobDataMap;
import org.quartz.Trigger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobHandler;

public class RawScheduleRowMapper implements ResultSetExtractor<RawSchedule> {
	@Override
	public RawSchedule extractData(ResultSet rs) throws SQLException, DataAccessException {
		// Final so the anonymous mapper can write into it; it is the single result whatever the
		// row count.
		final RawSchedule rawSchedule = new RawSchedule();
		BaseRowMapper<Void> baseRowMapper = new BaseRowMapper<Void>() { 
			@Override
			protected Void processRow(ResultSet rs) throws SQLException {
				rawSchedule.setSilo(getString(rs,"sched_name"));
				rawSchedule.setSite(getString(rs,"job_group"));
				rawSchedule.setScheduleID(getString(rs,"job_name"));
				rawSchedule.setNextFireTime(getLong(rs,"next_fire_time"));
				rawSchedule.setPrevFireTime(getLong(rs,"prev_fire_time"));
				rawSchedule.setStartTime(getLong(rs,"start_time"));
				rawSchedule.setTriggerType(getString(rs,"trigger_type"));
				rawSchedule.setTriggerState(getString(rs,"trigger_state"));
				rawSchedule.setRepeatable(getBoolean(rs,"is_durable"));
				rawSchedule.setTimezone(getString(rs,"timezone"));
				// Null database values become 0 or an empty string, so these three setters never
				// receive null.
				rawSchedule.setLastScanID((getInt(rs,"last_scan_id") == null) ? 0 : getInt(rs,"last_scan_id"));
				rawSchedule.setJob((getString(rs,"job_class_name") == null) ? "" : getString(rs,"job_class_name"));
				rawSchedule.setScanTemplate((getString(rs,"scan_template") == null) ? "" : getString(rs,"scan_template"));
				// getDuration and getResumable each deserialize job_data on their own.
				rawSchedule.setDuration(getDuration(rs));
				rawSchedule.setResumable(getResumable(rs));

				// A failed trigger read yields null, which getInterval and getIntervalUnit turn
				// into 0 and an empty string.
				Trigger trigger = getTrigger(rs);
				rawSchedule.setInterval(getInterval(trigger));
				rawSchedule.setIntervalUnit(getIntervalUnit(trigger));
				return null;
			}
		};
		// Rows are numbered from 0 only to satisfy mapRow; every row overwrites the same object.
		int rowNum = 0;
		while(rs.next())
			baseRowMapper.mapRow(rs, rowNum++);
		
		return rawSchedule;
	}

	/**
	 * True only when PAYLOAD is a StartScanPayload marked resumable; any other payload type, or an
	 * IO or class-loading failure, gives false.
	 */
	private boolean getResumable(ResultSet rs) throws SQLException {
		boolean resumable = false;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(getBlob(rs, "job_data"));
			ObjectInputStream ois = new ObjectInputStream(bais);
			JobDataMap jobDataMap = (JobDataMap) ois.readObject();
			ScanJobPayload scanJobPayload = (ScanJobPayload) jobDataMap.get("PAYLOAD");

			if (scanJobPayload instanceof StartScanPayload) {
				resumable = ((StartScanPayload) scanJobPayload).isResumable();
			}
		} catch (IOException e) {
			LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not retrieve duration.", e);
		} catch (ClassNotFoundException e) {
			LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not retrieve duration.", e);
		}

		return resumable;
	}

	/**
	 * Returns the payload duration only for a time-limited StartScanPayload; anything else, or a
	 * read failure, gives 0.
	 */
	private long getDuration(ResultSet rs) throws SQLException {
		long duration = 0;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(getBlob(rs, "job_data"));
			ObjectInputStream ois = new ObjectInputStream(bais);
			JobDataMap jobDataMap = (JobDataMap) ois.readObject();
			ScanJobPayload scanJobPayload = (ScanJobPayload) jobDataMap.get("PAYLOAD");
			
			if (scanJobPayload instanceof StartScanPayload && ((StartScanPayload) scanJobPayload).isTimeLimited())  {
				duration = ((StartScanPayload) scanJobPayload).getDuration();
			}
		} catch (IOException e) {
			LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not retrieve duration.", e);
		} catch (ClassNotFoundException e) {
			LoggerConstants.DEFAULT_LOGGER.error("TESTING: Could not retrieve duration.", e);
		}
		
		return duration;
	}

	/**
	 * The monthly checks run after the generic one, so a monthly trigger reports TriggerFactory's
	 * MONTHLY_DATE or MONTHLY_DAY even if it is also an AbstractQuartzTrigger; any other trigger,
	 * or null, gives an empty string.
	 */
	private String getIntervalUnit(Trigger trigger) {
		String intervalUnit = "";
		if (trigger instanceof AbstractQuartzTrigger)
			intervalUnit = ((AbstractQuartzTrigger) trigger).getRepeatIntervalUnit().toString();
		if (trigger instanceof MonthlyDateTrigger)
			intervalUnit = TriggerFactory.MONTHLY_DATE.toString();
		else if (trigger instanceof MonthlyDayTrigger)
			intervalUnit = TriggerFactory.MONTHLY_DAY.toString();
		return intervalUnit;
	}

	/**
	 * Only AbstractQuartzTrigger supplies a repeat interval here; any other trigger, or null,
	 * gives 0.
	 */
	private int getInterval(Trigger trigger) {
		int interval = 0;
		if (trigger instanceof AbstractQuartzTrigger)
			interval = ((AbstractQuartzTrigger) trigger).getRepeatInterval();
		return interval;
	}

	/**
	 * On an IOException or a ClassNotFoundException the stack trace is printed and null is
	 * returned.
	 */
	private Trigger getTrigger(ResultSet rs) throws SQLException {
		Trigger trigger = null;
		ByteArrayInputStream bais = new ByteArrayInputStream(getBlob(rs, "blob_data"));
		try {
			ObjectInputStream ois = new ObjectInputStream(bais);
			trigger = (Trigger) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return trigger;
	}
	
	/**
	 * Each call creates a new DefaultLobHandler to read the column as a byte array.
	 */
	private byte[] getBlob(ResultSet rs, String column) throws SQLException {
		LobHandler lobHandler = new DefaultLobHandler();
		return lobHandler.getBlobAsBytes(rs, column);
	}
}
