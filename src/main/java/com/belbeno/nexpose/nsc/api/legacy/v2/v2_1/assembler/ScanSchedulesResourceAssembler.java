/*
 * Converts between a site's scan Schedule and the API's ScanScheduleResource objects, in both
 * directions. Outbound, the SiteID overload of toResource walks the schedule's repeaters, and the
 * single-repeater toResource copies the enabled flag, template, time zones, duration in minutes,
 * start and end dates, next run time and repeat settings. Inbound, toSchedule passes each resource
 * to toRepeater, which builds a Repeater from the repeat settings, wraps it in a ScanRepeater, and
 * maps the time zone, duration and repeat behavior back. The start date is shifted by the schedule
 * zone's offset in opposite senses: toResource adds it and toRepeater subtracts it.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanScheduleResource;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeaterType;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.scheduler.MonthlyRepeater;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.ScheduleType;
import com.belbeno.scheduler.StartTimeCalculator;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.TimeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

public class ScanSchedulesResourceAssembler {

	/**
	 * Assembles scan repeater range resources in the API span.
	 */
	public Collection<ScanScheduleResource> toResource(SiteID p_intId, Schedule p_schedule, HttpServletRequest p_request) {
		Contracts.nonNullValue(p_intId, "site identifier");
		Contracts.nonNullValue(p_schedule, "site scan schedules");
		Contracts.nonNullValue(p_request, "http request");
		
		ArrayList<ScanScheduleResource> schedules = new ArrayList<ScanScheduleResource>();

		// Each repeater must be a ScanRepeater or the cast throws ClassCastException; the
		// resources keep the schedule's repeater order.
		for (Iterator i = p_schedule.getRepeaters(); i.hasNext(); ) {
			ScanRepeater sr = (ScanRepeater)i.next();
			ScanScheduleResource ssr = toResource(sr);
			schedules.add(ssr);
		}


		return schedules;
	}
	
	public ScanScheduleResource toResource(ScanRepeater p_repeater) {
		Contracts.nonNullValue(p_repeater, "scan repeater");

		ScanScheduleResource ssr = new ScanScheduleResource();
		ssr.setEnabled(p_repeater.isEnabled());
		ssr.setScanTemplateID(p_repeater.getTemplate());
		ssr.setConsoleTimezone(TimeZone.getDefault().getID());
		ssr.setTimeZone(p_repeater.getTimezoneID().getID());
		long ms = p_repeater.getMaxExecutionMS();
		// Durations under one minute come out as null, and longer ones are truncated to whole
		// minutes, e.g. 150000 ms gives 2.
		if(ms >= 60000L) {
			int minutes = (int)(ms/60000L);
			ssr.setMaxScanDuration(minutes);
		} else {
			ssr.setMaxScanDuration(null);
		}
		Repeater r = p_repeater.getRepeater();
		TimeZone tz = TimeZone.getTimeZone(ssr.getTimeZone());
		ssr.setConsoleStartDate(r.getStartTime().getTime());
		// The console start date keeps the stored instant, while the start date adds the schedule
		// zone's offset, e.g. a 10:00 GMT start in a +2h zone becomes a Date reading 12:00 GMT.
		ssr.setStartDate(applyTimezoneOffset(tz, r.getStartTime().getTime().getTime()));
		if (r.getNotValidAfter() != null) {
			ssr.setNotValidAfterDate(r.getNotValidAfter().getTime());
		}
		Calendar nextRunCalendar = r.getNextRunTime();
		// A next run time is only reported for enabled schedules, written as ISO 8601 in GMT.
		if (ssr.isEnabled() && nextRunCalendar != null) {
			DateFormatISO8601 isoFormatter = new DateFormatISO8601();
			isoFormatter.setTimeZone(TimeUtils.GMT);
			ssr.setNextRunTime(isoFormatter.format(nextRunCalendar.getTime()));
		}
		//set up repeat scan properties
		RepeatScanSettingsResource settingsResource = new RepeatScanSettingsResource();

		// The switch has no default, so any other end-of-window code leaves the repeat behavior
		// unset.
		switch (p_repeater.getScanWindowEndStatusCode()) {
			case SCAN_REPEAT_TYPE_CONTINUE: settingsResource.setRepeatBehavior("resume-scan"); break;
			case SCAN_REPEAT_TYPE_RESTART: settingsResource.setRepeatBehavior("restart-scan"); break;
		}

		// Repeat settings are attached only for a positive interval, so a schedule with interval 0
		// gets none, even if the repeat behavior was set above.
		if (r.getInterval() > 0) {
			settingsResource.setInterval(r.getInterval());
			settingsResource.setType(ScheduleType.parseCode(r.getScheduleType()).getParseString());
			ssr.setRepeatScanSettings(settingsResource);
		}
		return ssr;
	}

	public Schedule toSchedule(Collection<ScanScheduleResource> p_schedulesResource, ScanTemplateID p_scanTemplateID) {
		Contracts.nonNullValue(p_schedulesResource, "scan schedules resource");
		Schedule s = new Schedule();
		for (Iterator i = p_schedulesResource.iterator(); i.hasNext(); ) {
			ScanScheduleResource sr = (ScanScheduleResource)i.next();
			ScanRepeater sre = toRepeater(sr, p_scanTemplateID);
			s.addRepeater(sre);
		}
		return s;
	}

	public ScanRepeater toRepeater(ScanScheduleResource p_scanScheduleResource, ScanTemplateID p_scanTemplateID) {
		Contracts.nonNullValue(p_scanScheduleResource, "scan schedule resource");
		Repeater r;

		Calendar startCal = null;
		Calendar endCal = null;
		if (p_scanScheduleResource.getStartDate() != null) {
			startCal = new GregorianCalendar();
			startCal.setTime(p_scanScheduleResource.getStartDate());
		}
		if (p_scanScheduleResource.getNotValidAfterDate() != null) {
			endCal = new GregorianCalendar();
			endCal.setTime(p_scanScheduleResource.getNotValidAfterDate());
		}
		String repeatBehavior = null;
		RepeatScanSettingsResource repeatScanSettingsResource = p_scanScheduleResource.getRepeatScanSettings();

		if (repeatScanSettingsResource != null) {

			boolean iterateOnLast = false;
			// Extended settings replace any given start date with one calculated from the type,
			// day, date, start month, occurrence, hour and minute.
			if (repeatScanSettingsResource.isExtended()) {
				StartTimeCalculator calc = new StartTimeCalculator();
				ScheduleType type = ScheduleType.parse(repeatScanSettingsResource.getType());
				startCal = calc.calculate(type, repeatScanSettingsResource.getDay(),
						repeatScanSettingsResource.getDate(), repeatScanSettingsResource.getStartMonth(),
						repeatScanSettingsResource.getOccurrence(), repeatScanSettingsResource.getHour(),
						repeatScanSettingsResource.getMinute());
				// "LAST" as the date of a monthly-by-date schedule or the day of a monthly-by-day
				// schedule marks the repeater to run on the last one of the month.
				if ((type == ScheduleType.MONTHLY_DATE && "LAST".equalsIgnoreCase(repeatScanSettingsResource.getDate())) ||
					(type == ScheduleType.MONTHLY_DAY && "LAST".equalsIgnoreCase(repeatScanSettingsResource.getDay()))) {
					iterateOnLast = true;
				}
			}
			repeatBehavior = repeatScanSettingsResource.getRepeatBehavior(); //for setting during sr creation

			ScheduleType type = ScheduleType.parse(repeatScanSettingsResource.getType());
			r = type.getRepeater(startCal, endCal, repeatScanSettingsResource.getInterval());

			// The last-occurrence flag takes effect only when the type yields a MonthlyRepeater.
			if (r instanceof MonthlyRepeater) ((MonthlyRepeater)r).setIterateOnLast(iterateOnLast);
		} else {
			// Without repeat settings the schedule becomes a daily repeater with interval 0.
			r = ScheduleType.DAILY.getRepeater(startCal, endCal, 0);
		}

		ScanRepeater sr = new ScanRepeater(r);
		sr.setEnabled(p_scanScheduleResource.isEnabled());
		// The resource's own template wins; when it is null, p_scanTemplateID must be non-null.
		if (p_scanScheduleResource.getScanTemplateID() != null) {
            sr.setTemplate(p_scanScheduleResource.getScanTemplateID());
		} else {
            sr.setTemplate(p_scanTemplateID.getID());
        }

		// The given zone is used only when a start date exists as well.
		if (p_scanScheduleResource.getTimeZone() != null && startCal != null) {
            sr.setTimezoneID(new TimezoneID(p_scanScheduleResource.getTimeZone()));
            TimeZone tz = TimeZone.getTimeZone(p_scanScheduleResource.getTimeZone());
            // The start is read as wall-clock time in that zone and turned into an instant by
            // subtracting the zone's offset, e.g. 09:00 in a +1h zone is stored as 08:00 GMT.
            startCal.setTimeInMillis(startCal.getTime().getTime() - tz.getOffset(startCal.getTimeInMillis()));
        } else {
            // no timezone given: fall back to the console timezone, or GMT if that is not a known ID
			if (validTimezone(TimeZone.getDefault().getID())) {
				sr.setTimezoneID(new TimezoneID(TimeZone.getDefault().getID()));
			} else {
				sr.setTimezoneID(new TimezoneID(TimeZone.getTimeZone("GMT").getID()));
			}
		}
		if (p_scanScheduleResource.getMaxScanDuration() != null) {
			// Minutes go back to milliseconds, e.g. 90 gives 5400000; when no duration is given,
			// the repeater's own value is left as is.
			sr.setMaxExecutionMS(p_scanScheduleResource.getMaxScanDuration() * 60000L);
		}

		if (repeatBehavior != null) {
			// Strings other than these two leave the end-of-window code unchanged.
			switch (repeatBehavior) {
				case "resume-scan":
					sr.setScanWindowEndStatusCode(ScanRepeaterType.SCAN_REPEAT_TYPE_CONTINUE);
					break;
				case "restart-scan":
					sr.setScanWindowEndStatusCode(ScanRepeaterType.SCAN_REPEAT_TYPE_RESTART);
					break;
			}
		}
		return sr;
	}

	/**
	 * Checks for an exact, case-sensitive match against the IDs the JVM knows.
	 */
	private boolean validTimezone(String p_timezone) {
		String[] timezones = TimeZone.getAvailableIDs();
		for (String timezone : timezones) {
			if (timezone.equals(p_timezone)) return true;
		}
		return false;
	}

	private Date applyTimezoneOffset(TimeZone p_timeZone, long p_dateMillis) {
		Calendar cal = new GregorianCalendar();
		// The offset is taken at the given instant, so daylight saving at that moment is included.
		cal.setTimeInMillis(p_timeZone.getOffset(p_dateMillis) + p_dateMillis);
		return cal.getTime();
	}
}
