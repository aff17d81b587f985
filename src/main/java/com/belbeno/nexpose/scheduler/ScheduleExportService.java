/*
 * Builds an iCalendar feed of a silo's enabled scan schedules and manages the silo setting that
 * holds the feed's subscription UID. createActiveEvents gathers each site's enabled repeaters and
 * picks one time zone. It then turns each repeater into one or more VEVENTs and wraps them in a
 * VCALENDAR. The event list, chosen time zone, event counter and day interval are instance fields
 * shared by the helpers, so they are reset at the start of each export and that method is
 * synchronized. Helpers that read the zoned start time need m_timezone, which createActiveEvents
 * sets before converting any repeater.
 */
package com.belbeno.nexpose.scheduler;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Repeater;

import java.net.URISyntaxException;
import java.text.ParseException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.UUID;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

import org.quartz.SchedulerException;
import org.springframework.stereotype.Service;

@Service
public class ScheduleExportService
{
	private SchedulerService   m_schedulerService;
	private SiteService        m_siteService;
	private ISiloIDProvider    m_siloIDProvider;
	private AdministrationService m_administrationService;

	/**
	 * Per-export working state: m_dayInterval is written by convertHourlyToDaily and read right
	 * afterwards by createHourlyEvent.
	 */
	private List<VEvent>       m_calendarVEvents;
	private int                m_veventCount;
	private int                m_dayInterval;

	private static final String DAILY                 = "DAILY;";
	private static final String WEEKLY                = "WEEKLY;";
	private static final String MONTHLY               = "MONTHLY;";
	private static final String MONTHLYDAY            = "BYDAY=";
	private static final String MONTHLYDATE           = "BYMONTHDAY=";
	private static final String FEBRUARYRRULE         = "FREQ=YEARLY;INTERVAL=1;BYMONTH=2;BYMONTHDAY=-1;";
	private static final String CAL_PRODID            = "-// Calendar Name//v2.0//EN";
	private static final String CAL_METHOD            = "PUBLISH";
	private static final String UID_ADDRESS           = "@vevent.com";
	private static final String SCAN                  = " scan: ";
	private static final String DEFAULT_ORGANIZER     = "organizer@default.com";
	private static final String RRULE_FREQ            = "FREQ=";
	private static final String RRULE_INTERVAL        = "INTERVAL=";
	private static final String SUNDAY                = "SU";
	private static final String MONDAY                = "MO";
	private static final String TUESDAY               = "TU";
	private static final String WEDNESDAY             = "WE";
	private static final String THURSDAY              = "TH";
	private static final String FRIDAY                = "FR";
	private static final String SATURDAY              = "SA";
	private static final TimeZone CST                 = TimeZone.getTimeZone("America/Chicago");
	private net.fortuna.ical4j.model.TimeZone m_timezone;

	public void setSchedulerService(SchedulerService schedulerService)
	{
		m_schedulerService = Contracts.nonNullValue(schedulerService, "scheduler service");
	}

	public void setSiteService(SiteService siteService)
	{
		m_siteService = Contracts.nonNullValue(siteService, "site service");
	}

	public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
	{
		m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo id provider");
	}

	public void setAdministrationService(AdministrationService administrationService)
	{
		m_administrationService = administrationService;
	}

	public int getVEventCount()
	{
		return m_veventCount;
	}

	public int getDayInterval()
	{
		return m_dayInterval;
	}

	public List<VEvent> getCalendarVEvents()
	{
		return m_calendarVEvents;
	}

	public synchronized Calendar createActiveEvents(List<SiteID> siteIDs, Collection<BaseScanTemplate> scanTemplates)
	{
		HashMap<SiteID, ArrayList<ScanRepeater>> siteIDToRepeaters = new HashMap<>();
		// Reset so that events and UID numbers from a previous export do not carry over into this
		// one.
		m_calendarVEvents = new ArrayList<VEvent>();
		m_timezone = null;
		m_veventCount = 0;

		for (SiteID siteID : siteIDs)
			siteIDToRepeaters.put(siteID, getScanRepeatersForSite(siteID));

		// Distinct time zones across every enabled repeater of every site; only the count and the
		// first entry are used below.
		ArrayList<TimezoneID> timezoneIDs = getScheduleTimezoneIDs(siteIDToRepeaters);

		if (timezoneIDs.size() == 1)//A time zone cannot be selected if there are no schedules or if multiple timezones are configured.
		{
			m_timezone = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(timezoneIDs.get(0).getID());
		}

		// Also covers the case where the registry lookup for the single ID yields null.
		if (m_timezone == null) {
			LoggerConstants.DEFAULT_LOGGER.info(
				"No timezone detected for ICS export. Using America/Chicago as default.");
			m_timezone = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(CST.getID());
		}

		// Sites are visited in HashMap order, not the order of siteIDs, and that order sets the
		// event numbers used in UIDs.
		siteIDToRepeaters.forEach((siteID, scanRepeaters) -> {
			scanRepeaters.forEach((scanRepeater) -> convertToEvent(siteID, scanRepeater, scanTemplates));
		});

		return createVCalendar();
	}

	public boolean isICSSubscriptionUIDValid(ScheduleExportUID scheduleExportUID)
	{
		// Valid only when the given UID equals the UID stored in the silo's ICS feed setting.
		return scheduleExportUID.equals(m_administrationService.getSiloSetting(SiloSetting.ICS_FEED_UID));
	}

	/**
	 * Repeated calls return the same UID until it is removed; only the first call creates and
	 * stores a random UUID.
	 */
	public ScheduleExportUID enableICSSubscriptionForSilo()
	{
		ScheduleExportUID scheduleExportUID = null;

		if (doesICSSubscriptionAlreadyExistForSilo())
			scheduleExportUID = getICSSubscriptionID();
		else
		{
			scheduleExportUID = getNextUID();
			enableICSSubscriptionForSilo(scheduleExportUID);
		}

		return scheduleExportUID;
	}

	/**
	 * A subscription exists when the stored UID is anything other than the empty string, which is
	 * the value that removal writes.
	 */
	public boolean doesICSSubscriptionAlreadyExistForSilo()
	{
		return !"".equals(m_administrationService.getSiloSetting(SiloSetting.ICS_FEED_UID).getScheduleExportID());
	}

	/**
	 * Clears the stored UID so later UID checks fail; throws when nothing is stored.
	 */
	public void removeICSSubscriptionLinkForSilo() throws ScheduleExportException
	{
		if (doesICSSubscriptionAlreadyExistForSilo())
			removeSubscriptionLinkForSilo();
		else
			throw new ScheduleExportException("ICS subscription does not exist to remove");
	}

	public ScheduleExportUID getICSSubscriptionID()
	{
		return m_administrationService.getSiloSetting(SiloSetting.ICS_FEED_UID);
	}

	/**
	 * Requires m_timezone, because the chosen zone's VTIMEZONE is added ahead of the events.
	 */
	private Calendar createVCalendar()
	{
		final Calendar calendar = new Calendar();
		calendar.getProperties().add(Version.VERSION_2_0);
		calendar.getProperties().add(new Method(CAL_METHOD));
		calendar.getProperties().add(CalScale.GREGORIAN);
		calendar.getProperties().add(new ProdId(CAL_PRODID));
		calendar.getComponents().add(m_timezone.getVTimeZone());
		m_calendarVEvents.stream().forEach(vEvent -> calendar.getComponents().add(vEvent));
		return calendar;
	}

	private ArrayList<ScanRepeater> getScanRepeatersForSite(SiteID siteID)
	{
		ArrayList<ScanRepeater> scanRepeaters = new ArrayList<>();
		Iterator<Repeater> iterator = getSiteRepeaters(siteID);
		while (iterator.hasNext())
		{
			// Every repeater in a site schedule is cast to ScanRepeater, and disabled ones are
			// dropped so they produce no events.
			ScanRepeater scanRepeater = (ScanRepeater)iterator.next();
			if (scanRepeater.isEnabled())
				scanRepeaters.add(scanRepeater);
		}
		return scanRepeaters;
	}

	private Iterator<Repeater> getSiteRepeaters(SiteID siteID)
	{
		Iterator<Repeater> iterator = Collections.emptyIterator();
		try
		{
			iterator = m_schedulerService.getSiteSchedule(m_siloIDProvider.getID(), siteID).getRepeaters();
		}
		catch (SchedulerException exception)
		{
			// On a scheduler failure the site is logged at debug level and gets an empty iterator,
			// so it contributes no events.
			LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Could not retrieve site repeaters")
				.with(LogContext.context(m_siloIDProvider.getID())), exception);
		}
		return iterator;
	}

	/**
	 * Schedule type "H" goes through the hourly expansion; every other type gets a single event
	 * with its own rule.
	 */
	private void convertToEvent(SiteID siteID, ScanRepeater scanRepeater, Collection<BaseScanTemplate> scanTemplates)
	{
		if (scanRepeater.getRepeater().getScheduleType().equals("H"))
		{
			createHourlyEvent(siteID, scanRepeater, scanTemplates);
		}
		else
		{
			createEvent(siteID, scanRepeater, scanTemplates);
		}
	}

	/**
	 * An hourly repeat is expressed as one daily-repeating event for each distinct hour the
	 * schedule hits; for example, a start at 10:00 every 8 hours gives 3 events at 10:00, 18:00
	 * and 02:00, each repeating every 1 day.
	 */
	private void createHourlyEvent(SiteID siteID, ScanRepeater scanRepeater, Collection<BaseScanTemplate> scanTemplates)
	{
		int numOfDays = convertHourlyToDaily(scanRepeater);
		try
		{
			// m_dayInterval was just set by convertHourlyToDaily, so this line must follow that
			// call.
			RRule rrule = new RRule(RRULE_FREQ + DAILY + ";" + RRULE_INTERVAL + m_dayInterval + ';');

			for (int i = 0;i < numOfDays; i++)
			{
				createVEvent(scanRepeater, siteID, rrule, scanTemplates);
				// The repeater's start time is advanced in place so that the next event starts one
				// interval later.
				scanRepeater.getStartTime().add(java.util.Calendar.HOUR, scanRepeater.getInterval());
			}
			// Undoes the in-place advances, for example 3 steps of 8 hours rolled back by 24
			// hours, leaving the repeater's start time as it was.
			scanRepeater.getStartTime().add(java.util.Calendar.HOUR, -scanRepeater.getInterval() * numOfDays);
		}
		catch (ParseException exception)
		{
			LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Invalid Hourly RRule created for ICS")
				.with(LogContext.context(m_siloIDProvider.getID()), LogContext.context(siteID)), exception);
		}
	}

	private void createEvent(SiteID siteID, ScanRepeater scanRepeater, Collection<BaseScanTemplate> scanTemplates)
	{
		try
		{
			RRule rrule = null;
			// An interval of 0 gets no RRULE, so the event occurs only once.
			if (scanRepeater.getInterval() != 0)
				rrule = new RRule(createRRule(scanRepeater));

			createVEvent(scanRepeater, siteID, rrule, scanTemplates);
		}
		catch (ParseException exception)
		{
			LoggerConstants.DEFAULT_LOGGER.debug(
				LogMessageBuilder.log("Invalid RRule created for ICS")
					.with(LogContext.context(m_siloIDProvider.getID()),
					LogContext.context(siteID)), exception);
		}
	}

	private void createVEvent(ScanRepeater scanRepeater, SiteID siteID, RRule rrule, Collection<BaseScanTemplate> scanTemplates)
	{
		// The counter rises before createUid reads it, so the first event of an export gets number
		// 1.
		m_veventCount++;
		DateTime startDateTime = getNextStartDateTime(scanRepeater);
		// The first template whose ID equals the repeater's supplies the name; with no match the
		// title ends in an empty name, as in "<site> scan: ".
		Optional<BaseScanTemplate> optionalScanTemplate = scanTemplates.stream().filter(scanTemplate -> scanTemplate.getID().equals(scanRepeater.getTemplate())
			).findFirst();
		String templateName = "";
		if (optionalScanTemplate.isPresent())
			templateName = optionalScanTemplate.get().getName();
		String title = m_siteService.getSiteName(siteID) + SCAN + templateName;
		VEvent vEvent = new VEvent(startDateTime, title);

		if (rrule != null)
			addRRule(vEvent, scanRepeater, rrule);

		vEvent.getProperties().add(getDuration(scanRepeater.getMaxExecutionMS()));
		vEvent.getProperties().add(createUid());
		vEvent.getProperties().add(new Sequence(0));
		try
		{
			vEvent.getProperties().add(new Organizer(DEFAULT_ORGANIZER));
		}
		catch (URISyntaxException exception)
		{
			// The failure is only logged, and the event is still added without an organizer.
			LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Invalid Event Organiser/Attendee created for ICS")
				.with(LogContext.context(m_siloIDProvider.getID()), LogContext.context(siteID)), exception);
		}

		m_calendarVEvents.add(vEvent);
	}

	/**
	 * Counts the interval steps needed, wrapping at 24, for the hour to return to the start hour,
	 * while incrementTime adds each day crossed to m_dayInterval. For example, start 10 with
	 * interval 8 goes 18, 26→2 (one day added), then 10, giving 3 events and m_dayInterval 1.
	 * Start 10 with interval 48 wraps straight back to 10 with 2 days added, giving 1 event every
	 * 2 days.
	 */
	private int convertHourlyToDaily(ScanRepeater scanRepeater)
	{
		int numOfDays = 1;
		int startHour = scanRepeater.getStartTime().get(java.util.Calendar.HOUR_OF_DAY);
		int increment = scanRepeater.getInterval();
		m_dayInterval = 0;
		int currentTime = incrementTime(startHour, increment);
		while(currentTime != startHour)
		{
			numOfDays++;
			currentTime = incrementTime(currentTime, increment);
		}
		// Covers the case with no wrap, such as interval 0, which leaves the hour unchanged.
		if (m_dayInterval == 0)
			m_dayInterval = 1;

		return numOfDays;
	}

	/**
	 * Builds the RRULE text as FREQ, then any BY part, then INTERVAL; for example, type "W" with
	 * interval 2 gives "FREQ=WEEKLY;INTERVAL=2;", and any unlisted type gives
	 * "FREQ=DAILY;INTERVAL=n;".
	 */
	private String createRRule(ScanRepeater scanRepeater)
	{
		String RRule = RRULE_FREQ;

		switch (scanRepeater.getRepeater().getScheduleType())
		{
			case "W":
				RRule += WEEKLY;
				break;
			case "K":
				// For example, a start on the second Tuesday with interval 1 gives
				// "FREQ=MONTHLY;BYDAY=2TU;INTERVAL=1;".
				RRule += MONTHLY + MONTHLYDAY + getMonthlyDayRRule(scanRepeater);
				break;
			case "M":
				int monthlyDate = getZonedStartTime(scanRepeater).getDayOfMonth();
				// Day 31 becomes -1, the last day of the month, so shorter months still get a run,
				// for example "FREQ=MONTHLY;BYMONTHDAY=-1;INTERVAL=1;"; day 30 stays 30.
				if (monthlyDate > 30)
					monthlyDate = -1;
				RRule += MONTHLY + MONTHLYDATE + monthlyDate + ';';
				break;
			default:
				RRule += DAILY;
		}

		int interval = scanRepeater.getInterval();
		RRule += RRULE_INTERVAL + interval + ';';

		return RRule;
	}

	private Uid createUid()
	{
		String uidString = m_siloIDProvider.getID().toString() + '/' + m_veventCount + UID_ADDRESS;
		return new Uid(uidString);
	}

	/**
	 * Tags the start instant with the export's time zone so that the event start is written in
	 * that zone.
	 */
	private DateTime getNextStartDateTime(ScanRepeater scanRepeater)
	{
		DateTime startDateTime = new DateTime(scanRepeater.getStartTime().getTime());
		startDateTime.setTimeZone(m_timezone);
		return startDateTime;
	}

	/**
	 * For example, a start on Tuesday the 15th gives occurrence 3 and returns "3TU;".
	 */
	private String getMonthlyDayRRule(ScanRepeater scanRepeater)
	{
		ZonedDateTime zonedStartTime = getZonedStartTime(scanRepeater);
		String weekday = parseWeekday(zonedStartTime.getDayOfWeek().getValue());
		int occurrence = getWeekOfMonth(zonedStartTime);

		//A fifth occurrence of the weekday in the month is written as the last one (-1)
		if (occurrence > 4)
			occurrence = -1;

		return occurrence + weekday + ';';
	}

	/**
	 * DAY_OF_WEEK_IN_MONTH depends only on the day of month: days 1-7 give 1, 8-14 give 2, and
	 * 29-31 give 5.
	 */
	private int getWeekOfMonth(ZonedDateTime startTime)
	{
		java.util.Calendar cal = new GregorianCalendar();
		// The fields are copied from the zoned time, so this calendar's default JVM zone does not
		// shift the date.
		cal.set(startTime.getYear(), startTime.getMonthValue() - 1, startTime.getDayOfMonth(), startTime.getHour(), startTime.getMinute());
		return cal.get(java.util.Calendar.DAY_OF_WEEK_IN_MONTH);
	}

	private void addRRule(VEvent vEvent, ScanRepeater scanRepeater, RRule rrule)
	{
		vEvent.getProperties().add(rrule);
		// Only day-of-month rules, which come from type "M", can need the extra February rule.
		if (rrule.getValue().contains(MONTHLYDATE))
			checkFebruary(vEvent, scanRepeater);
	}

	/**
	 * For example, a monthly start on the 30th never matches February, so a second RRULE is added;
	 * with an interval above 1 no extra rule is added.
	 */
	private void checkFebruary(VEvent vEvent, ScanRepeater scanRepeater)
	{
		int startDate = getZonedStartTime(scanRepeater).getDayOfMonth();
		int interval = scanRepeater.getInterval();

		//Monthly events on a day after the 28th also get a rule for the last day of February
		if (startDate > 28 && interval == 1)
		{
			try
			{
				RRule rrule = new RRule(FEBRUARYRRULE);
				vEvent.getProperties().add(rrule);
			}
			catch (ParseException exception)
			{
				LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Invalid RRule created for ICS")
					.with(LogContext.context(m_siloIDProvider.getID())), exception);
			}
		}
	}

	/**
	 * Converts milliseconds to whole minutes by integer division, so 5,400,000 ms gives "90M" and
	 * 90,000 ms gives "1M"; -1 leaves the Duration at its default.
	 */
	private Duration getDuration(long maxExecutionTime)
	{
		Duration duration = new Duration();
		//Check if the maxTimeExecution is unbounded
		if (maxExecutionTime != -1)
		{
			long msPerMinute = 60000;
			duration.setValue( (maxExecutionTime / msPerMinute) + "M");
		}
		return duration;
	}

	/**
	 * Maps java.time DayOfWeek numbers, 1 for Monday up to 6 for Saturday; 7 and any other value
	 * fall through to Sunday.
	 */
	private String parseWeekday(int weekday)
	{
		switch (weekday)
		{
			case 1:
				return MONDAY;
			case 2:
				return TUESDAY;
			case 3:
				return WEDNESDAY;
			case 4:
				return THURSDAY;
			case 5:
				return FRIDAY;
			case 6:
				return SATURDAY;
		}
		return SUNDAY;
	}

	private ScheduleExportUID getNextUID()
	{
		return new ScheduleExportUID(UUID.randomUUID().toString());
	}

	private void enableICSSubscriptionForSilo(ScheduleExportUID scheduleExportUID)
	{
		m_administrationService.updateSiloSetting(SiloSetting.ICS_FEED_UID, scheduleExportUID.toString());
	}

	private void removeSubscriptionLinkForSilo()
	{
		m_administrationService.updateSiloSetting(SiloSetting.ICS_FEED_UID, "");
	}

	/**
	 * Adds the increment and wraps hours past 23, adding the whole days crossed to m_dayInterval
	 * as a side effect; for example, 18 + 8 = 26 returns 2 and adds 1 day.
	 */
	private int incrementTime(int startHour, int increment)
	{
		int currentHour = startHour + increment;
		if (currentHour > 23)
		{
			m_dayInterval += currentHour / 24;
			currentHour = currentHour % 24;
		}
		return currentHour;
	}

	/**
	 * Keeps each time zone ID once, judged by TimezoneID equality, in the order the IDs are first
	 * met.
	 */
	private ArrayList<TimezoneID> getScheduleTimezoneIDs(HashMap<SiteID, ArrayList<ScanRepeater>> siteIDToRepeaters)
	{
		ArrayList<TimezoneID> timezoneIDs = new ArrayList<TimezoneID>();

		siteIDToRepeaters.forEach((siteID, scanRepeaters) -> {
			scanRepeaters.stream().filter(scanRepeater -> !timezoneIDs.contains(scanRepeater.getTimezoneID()))
				.forEach((scanRepeater) -> timezoneIDs.add(scanRepeater.getTimezoneID()));
		});

		return timezoneIDs;
	}

	/**
	 * Reads m_timezone, so the day of month and the weekday are taken in the export's zone.
	 */
	private ZonedDateTime getZonedStartTime(ScanRepeater scanRepeater)
	{
		return ZonedDateTime.ofInstant(scanRepeater.getStartTime().toInstant(), m_timezone.toZoneId());
	}
}
