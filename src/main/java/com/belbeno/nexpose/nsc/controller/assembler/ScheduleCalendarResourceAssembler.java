/*
 * Turns scan schedules, site and global blackouts, scheduled maintenance or backup jobs, report
 * schedules and warehouse export settings into CalendarResource events for the date window named
 * by the request's "start" and "end" parameters. Each public toResource parses that window and
 * passes it to a matching buildJobList. That method asks a repeater or trigger for successive run
 * times and emits one event per run until the window's end. The private toResource helpers fill
 * titles, event classes and flags, and calculateEndDate sets start and end times while moving the
 * given Calendar forward. All four collaborators must be injected through the setters before any
 * conversion runs.
 */
package com.belbeno.nexpose.nsc.controller.assembler;

import com.google.common.collect.Lists;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.nex.nsc.warehouse.IdentifiableWarehouseConfig;
import com.belbeno.nex.scheduler.system.dao.MaintenanceDetails;
import com.belbeno.nex.scheduler.system.dao.ScheduledJobDetail;
import com.belbeno.nex.scheduler.system.triggers.AbstractQuartzTrigger;
import com.belbeno.nex.scheduler.system.triggers.TriggerIdentifier;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.CalendarResource;
import com.belbeno.nexpose.report.CalendarReportDetails;
import com.belbeno.nexpose.scan.BlackoutRepeater;
import com.belbeno.nexpose.scan.CalendarBlackoutRepeater;
import com.belbeno.nexpose.scan.CalendarScanRepeater;
import com.belbeno.nexpose.scan.ScanRepeater;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scheduler.Blackout;
import com.belbeno.scheduler.Repeater;
import com.belbeno.scheduler.Schedule;
import com.belbeno.scheduler.ScheduleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.quartz.impl.triggers.SimpleTriggerImpl;
import org.springframework.context.MessageSource;

public class ScheduleCalendarResourceAssembler {

    /**
     * The collaborators are read on every conversion and are never null-checked here. The scan
     * template service is used only for scan schedules, the message source and locale provider for
     * localized titles, and the user provider to decide whether an event carries a link.
     */
    private ScanTemplateService m_scanTemplateService;
    private MessageSource m_messageSource;
    private ILocaleProvider m_localeProvider;
    private IRequestUserProvider m_userProvider;

    public void setScanTemplateService(ScanTemplateService scanTemplateService) {
        m_scanTemplateService = scanTemplateService;
    }

    public void setMessageSource(MessageSource source) {
        m_messageSource = source;
    }

    public void setLocaleProvider(ILocaleProvider provider) {
        m_localeProvider = provider;
    }

    public void setUserProvider(IRequestUserProvider provider) {
        m_userProvider = provider;
    }

    /**
     * Both dates are parsed as midnight in the JVM's default time zone. A missing parameter, or a
     * value that does not begin with a yyyy-MM-dd date, makes the call fail before any event is
     * built.
     */
    public Collection<CalendarResource> toResource(Schedule sitesScanSchedules, HttpServletRequest request) throws ParseException {
        Contracts.nonNullValue(sitesScanSchedules, "site scan schedules");
        Contracts.nonNullValue(request, "http request");

        Calendar start = getCalendarDate(request.getParameter("start"));
        Calendar end = getCalendarDate(request.getParameter("end"));

        return buildJobList(sitesScanSchedules, start, end);
    }

    /**
     * Checks the site, blackout and request, then builds events from the blackout's repeaters
     * exactly as the global overload does. Whether an event is shown as site-specific depends on
     * each repeater's type, not on this overload.
     */
    public Collection<CalendarResource> toResource(Site site, Blackout blackouts, HttpServletRequest request) throws ParseException {
        Contracts.nonNullValue(site, "site identifier");
        Contracts.nonNullValue(blackouts, "site scan blackout");
        Contracts.nonNullValue(request, "http request");

        Calendar start = getCalendarDate(request.getParameter("start"));
        Calendar end = getCalendarDate(request.getParameter("end"));

        return buildJobList(blackouts, start, end);
    }

    public Collection<CalendarResource> toResource(Blackout blackouts, HttpServletRequest request) throws ParseException {
        Contracts.nonNullValue(blackouts, "global blackout");
        Contracts.nonNullValue(request, "http request");

        Calendar start = getCalendarDate(request.getParameter("start"));
        Calendar end = getCalendarDate(request.getParameter("end"));

        return buildJobList(blackouts, start, end);
    }

    /**
     * Unlike the other overloads, the window is built in UTC and spans whole days: it starts at
     * 00:00:00 of the start date and ends at 23:59:59 of the end date. A start and end on the same
     * day therefore still give a one-day window.
     */
    public Collection<CalendarResource> toResource(final ScheduledJobDetail<?> job, final HttpServletRequest request) throws ParseException {
        Contracts.nonNullValue(job, "job detail");
        Contracts.nonNullValue(request, "http request");

        ZonedDateTime start = getDate(request.getParameter("start"), "00:00:00", "UTC");
        ZonedDateTime end = getDate(request.getParameter("end"), "23:59:59", "UTC");

        return buildJobList(job, start, end);
    }

    /**
     * No null checks are made here. A null request fails at getParameter, and a null report fails
     * later when buildJobList reads its schedule.
     */
    public Collection<CalendarResource> toResource(CalendarReportDetails report, HttpServletRequest request) throws ParseException {
        Calendar start = getCalendarDate(request.getParameter("start"));
        Calendar end = getCalendarDate(request.getParameter("end"));

        return buildJobList(report, start, end);
    }

    /**
     * As with reports, nothing is null-checked. A null request or warehouse fails with an
     * exception rather than a contract error.
     */
    public Collection<CalendarResource> toResource(final IdentifiableWarehouseConfig warehouse, final HttpServletRequest request) throws ParseException {
        Calendar start = getCalendarDate(request.getParameter("start"));
        Calendar end = getCalendarDate(request.getParameter("end"));

        return buildJobList(warehouse, start, end);
    }

    /**
     * Emits one event per run of each scan repeater from the look-back point until end; runs are
     * not filtered against start. Any failure for a repeater is logged and the next repeater is
     * tried, and the events already added are kept. Such failures include a repeater that is not a
     * ScanRepeater, a template ID missing from the available templates, or an execution time too
     * large for an int.
     */
    private List<CalendarResource> buildJobList(final Schedule schedule, final Calendar start, final Calendar end) {
        List<CalendarResource> jobs = new ArrayList<>();
        ArrayList<Repeater> repeaters = Lists.newArrayList(schedule.getRepeaters());
        // Templates are fetched once and reused for every run, so toResource can match each
        // schedule's template ID to its display name.
        final Collection<BaseScanTemplate> availableScanTemplates = m_scanTemplateService.getAvailableScanTemplates();
        for (Repeater repeater : repeaters) {
            try {
                final ScanRepeater scanRepeater = (ScanRepeater) repeater;
                start.add(Calendar.WEEK_OF_YEAR, -1); // Look back one week
                Calendar scheduledDateTime = repeater.getNextRunTime(start);
                while (scheduledDateTime != null && scheduledDateTime.before(end)) {
                    jobs.add(toResource(scanRepeater, scheduledDateTime, availableScanTemplates));
                    // calculateEndDate moved the time forward to the end date; move it back before asking for the next run.
                    if (scanRepeater.getRepeater().getMaxExecutionMS() >= 60000) {
                        // Undoes calculateEndDate's forward move and lands one millisecond past
                        // the run. Example: a maximum of 120000 ms moved the time forward 2
                        // minutes, and subtracting 119999 ms leaves it 1 ms after the run, so the
                        // next lookup starts after this run. The threshold matches
                        // calculateEndDate's, so the time is moved back only when it was moved
                        // forward. Math.toIntExact throws for values beyond int range, which the
                        // catch below handles.
                        scheduledDateTime.add(Calendar.MILLISECOND, Math.toIntExact((scanRepeater.getRepeater().getMaxExecutionMS() * -1) + 1));
                    }
                    // The first run came from the outer repeater, but every later run is asked of
                    // the repeater it wraps.
                    scheduledDateTime = scanRepeater.getRepeater().getNextRunTime(scheduledDateTime);
                }
            } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.warn("Failed converting a scan schedule to a calendar event.", e);
            }
        }
        return jobs;
    }

    /**
     * Recurring Quartz triggers yield every run in the window. Anything else is treated as a
     * one-time SimpleTriggerImpl and yields at most one event. A trigger of any other type fails
     * with a ClassCastException that is not caught here.
     */
    private List<CalendarResource> buildJobList(final ScheduledJobDetail<?> job, final ZonedDateTime start, final ZonedDateTime end) {
        List<CalendarResource> jobs = new ArrayList<>();
        if (job.getTrigger() instanceof AbstractQuartzTrigger) {
            buildRecurringDatabaseOperationList(job, start, end).forEach(jobs::add);
        } else {
            buildAdhocDatabaseOperationList(job, Date.from(start.toInstant()), Date.from(end.toInstant())).forEach(jobs::add);
        }
        return jobs;
    }

    /**
     * Each run from start up to, but excluding, end becomes a recurring event carrying the
     * trigger's repeat interval and display name; no end date is set. The job type picks
     * maintenance or backup styling, and only super users get a link, checked once per run.
     */
    private List<CalendarResource> buildRecurringDatabaseOperationList(final ScheduledJobDetail<?> job, final ZonedDateTime start, final ZonedDateTime end) {
        List<CalendarResource> jobs = new ArrayList<>();
        final AbstractQuartzTrigger trigger = (AbstractQuartzTrigger) job.getTrigger();

        // The first run is asked for from start itself, without the one-week look-back the scan
        // and blackout lists use.
        ZonedDateTime scheduledDateTime = trigger.getNextRunTime(start);
        while (scheduledDateTime != null && scheduledDateTime.isBefore(end)) {
            final CalendarResource resource = new CalendarResource();
            resource.setInterval(trigger.getRepeatInterval());
            resource.setIsRecurring(true);
            resource.setType(TriggerIdentifier.userInterfaceName(trigger));

            if (job.getJobType() instanceof MaintenanceDetails) {
                resource.setIsMaintenance(true);
                resource.setEventClass("calendarMaintenance");
                resource.setTitle(m_messageSource.getMessage("calendar.label.maintenance", null, m_localeProvider.getLocale()));
            } else {
                resource.setIsBackup(true);
                resource.setEventClass("calendarBackup");
                resource.setTitle(m_messageSource.getMessage("calendar.label.backup", null, m_localeProvider.getLocale()));
            }

            if (m_userProvider.getUser().isSuperUser()) {
                resource.setShouldProvideLink(true);
            }

            resource.setStartDate(Date.from(Instant.from(scheduledDateTime)));
            jobs.add(resource);
            scheduledDateTime = trigger.getNextRunTime(scheduledDateTime);
        }

        return jobs;
    }

    private List<CalendarResource> buildAdhocDatabaseOperationList(final ScheduledJobDetail<?> job, final Date start, final Date end) {
        List<CalendarResource> jobs = new ArrayList<>();
        final SimpleTriggerImpl trigger = (SimpleTriggerImpl) job.getTrigger();

        // Quartz's getFireTimeAfter returns the first fire time strictly after start, or null when
        // the trigger will not fire again. The single event is added only if that time is before
        // end.
        Date scheduledDateTime = trigger.getFireTimeAfter(start);
        if (scheduledDateTime != null && scheduledDateTime.before(end)) {
            final CalendarResource resource = new CalendarResource();
            resource.setIsRecurring(false);

            if (job.getJobType() instanceof MaintenanceDetails) {
                resource.setIsMaintenance(true);
                resource.setEventClass("calendarMaintenance");
                resource.setTitle(m_messageSource.getMessage("calendar.label.maintenance", null, m_localeProvider.getLocale()));
            } else {
                resource.setIsBackup(true);
                resource.setEventClass("calendarBackup");
                resource.setTitle(m_messageSource.getMessage("calendar.label.backup", null, m_localeProvider.getLocale()));
            }

            if (m_userProvider.getUser().isSuperUser()) {
                resource.setShouldProvideLink(true);
            }

            resource.setStartDate(scheduledDateTime);
            jobs.add(resource);
        }

        return jobs;
    }

    /**
     * Follows the same walk as the scan-schedule list, but toResource gets no template collection
     * because its blackout branches never read it. A repeater that is not a BlackoutRepeater is
     * logged and skipped.
     */
    private List<CalendarResource> buildJobList(final Blackout blackouts, final Calendar start, final Calendar end) {
        List<CalendarResource> jobs = new ArrayList<>();
        ArrayList<Repeater> repeaters = Lists.newArrayList(blackouts.getRepeaters());
        for (Repeater repeater : repeaters) {
            try {
                final BlackoutRepeater blackoutRepeater = (BlackoutRepeater) repeater;
                start.add(Calendar.WEEK_OF_YEAR, -1); // Look back one week
                Calendar scheduledDateTime = repeater.getNextRunTime(start);
                while (scheduledDateTime != null && scheduledDateTime.before(end)) {
                    jobs.add(toResource(blackoutRepeater, scheduledDateTime, null));
                    // calculateEndDate moved the time forward to the end date; move it back before asking for the next run.
                    if (blackoutRepeater.getRepeater().getMaxExecutionMS() >= 60000) {
                        // Undoes calculateEndDate's forward move as in the scan loop, leaving the
                        // time 1 ms after the run.
                        scheduledDateTime.add(Calendar.MILLISECOND, Math.toIntExact((blackoutRepeater.getRepeater().getMaxExecutionMS() * -1) + 1));
                    }
                    scheduledDateTime = blackoutRepeater.getRepeater().getNextRunTime(scheduledDateTime);
                }
            } catch (Exception e) {
                LoggerConstants.DEFAULT_LOGGER.warn("Failed converting a blackout to a calendar event.", e);
            }
        }
        return jobs;
    }

    /**
     * Report runs use no look-back, and both ends of the window are inclusive. The title and
     * report styling are set after the generic toResource, and a report with no schedule yields an
     * empty list.
     */
    private List<CalendarResource> buildJobList(final CalendarReportDetails warehouse, final Calendar start, final Calendar end) {
        List<CalendarResource> jobs = new ArrayList<>();

        if (warehouse.getSchedule() != null) {
            warehouse.getSchedule().getRepeaters().forEachRemaining(
                    (repeater -> {
                        Calendar scheduledDateTime = repeater.getNextRunTime(start);
                        // A repeater contributes runs only when its first run is at or after
                        // start.
                        if (scheduledDateTime != null && (scheduledDateTime.after(start) || scheduledDateTime.equals(start))) {
                            while (scheduledDateTime != null && (scheduledDateTime.before(end) || scheduledDateTime.equals(end))) {
                                final CalendarResource resource = toResource(repeater, scheduledDateTime);
                                resource.setTitle(warehouse.getName());
                                resource.setIsReport(true);
                                resource.setEventClass("calendarReport");
                                jobs.add(resource);
                                scheduledDateTime = repeater.getNextRunTime(scheduledDateTime);
                            }
                        }
                    })
            );
        }

        return jobs;
    }

    /**
     * Builds events from the single repeater in the warehouse settings, using the same inclusive
     * window and first-run check as the report list. Each event gets a localized warehouse title,
     * and super users get a link.
     */
    private List<CalendarResource> buildJobList(final IdentifiableWarehouseConfig warehouse, final Calendar start, final Calendar end) {
        List<CalendarResource> jobs = new ArrayList<>();

        if (warehouse.getRepeater() != null) {
            Repeater repeater = warehouse.getRepeater();
            Calendar scheduledDateTime = repeater.getNextRunTime(start);
            if (scheduledDateTime != null && (scheduledDateTime.after(start) || scheduledDateTime.equals(start))) {
                while (scheduledDateTime != null && (scheduledDateTime.before(end) || scheduledDateTime.equals(end))) {
                    final CalendarResource resource = toResource(repeater, scheduledDateTime);
                    resource.setTitle(m_messageSource.getMessage("calendar.label.warehouse", null, m_localeProvider.getLocale()));
                    resource.setIsWarehouse(true);
                    resource.setEventClass("calendarWarehouse");
                    if (m_userProvider.getUser().isSuperUser()) {
                        resource.setShouldProvideLink(true);
                    }
                    jobs.add(resource);
                    scheduledDateTime = repeater.getNextRunTime(scheduledDateTime);
                }
            }
        }

        return jobs;
    }

    /**
     * Picks the event kind by repeater type. A CalendarScanRepeater becomes a scan event titled
     * with its site name, a CalendarBlackoutRepeater becomes a site blackout, and any other
     * repeater becomes a global blackout with site ID -1. Admins get a link here, where the
     * database and warehouse events require a super user. An event is marked recurring for any
     * non-zero interval, but the interval and type are set only for a positive one.
     */
    private CalendarResource toResource(final Repeater repeater, final Calendar calendar, final Collection<BaseScanTemplate> availableScanTemplates) {
        String scanTemplateName;
        Contracts.nonNullValue(repeater, "scan repeater");

        CalendarResource resource = new CalendarResource();
        if (repeater.getInterval() != 0) {
            resource.setIsRecurring(true);
        }

        if (m_userProvider.getUser().isAdmin()) {
            resource.setShouldProvideLink(true);
        }

        if (repeater instanceof CalendarScanRepeater) {
            final CalendarScanRepeater calendarRepeater = (CalendarScanRepeater) repeater;
            final ScanRepeater scanRepeater = (ScanRepeater) calendarRepeater.getRepeater();
            // The wrapped ScanRepeater's template must be among the available templates. If none
            // matches, get() throws NoSuchElementException, which the scan-schedule loop logs
            // before moving to the next repeater.
            final BaseScanTemplate baseTemplate = availableScanTemplates.stream().filter(
                (template -> template.getID().equals(scanRepeater.getTemplate()))
            ).findFirst().get();
            scanTemplateName = baseTemplate.getName();
            resource.setTitle(((CalendarScanRepeater) repeater).getSiteName());
            resource.setScanTemplate(scanTemplateName);
            resource.setSiteName(((CalendarScanRepeater) repeater).getSiteName());
            resource.setScheduleID(((ScanRepeater) ((CalendarScanRepeater) repeater).getRepeater()).getScheduleID().getScheduleID());
            resource.setSiteID(((CalendarScanRepeater) repeater).getSiteID().getID());
            resource.setEventClass("calendarScan");
        } else if (repeater instanceof CalendarBlackoutRepeater) {
            resource.setSiteID(((CalendarBlackoutRepeater) repeater).getSiteID().getID());

            resource.setTitle(((CalendarBlackoutRepeater) repeater).getSiteName() + " - " + m_messageSource.getMessage("calendar.label.blackout", null, m_localeProvider.getLocale()));
            resource.setSiteName(((CalendarBlackoutRepeater) repeater).getSiteName());
            resource.setIsSiteBlackout(true);
            resource.setEventClass("calendarBlackout");
        } else {
            resource.setSiteID(-1);
            resource.setTitle(m_messageSource.getMessage("calendar.label.globalblackout", null, m_localeProvider.getLocale()));
            resource.setIsGlobalBlackout(true);
            resource.setEventClass("calendarBlackout");
        }

        // calculateEndDate moves the given calendar forward to the end time, which is why the scan
        // and blackout loops step it back before asking for the next run.
        if (calendar != null) {
            calculateEndDate(resource, calendar, repeater);
        }

        if (repeater.getInterval() > 0) {
            resource.setInterval(repeater.getInterval());
            resource.setType(ScheduleType.parseCode(repeater.getScheduleType()).getParseString());
        }

        return resource;
    }

    /**
     * Builds a generic event for report and warehouse runs. Only the dates are set, plus the
     * recurring flag, interval and type for a positive interval; the caller supplies the title,
     * event class and flags.
     */
    private CalendarResource toResource(final Repeater repeater, final Calendar calendar) {
        final CalendarResource resource = new CalendarResource();

        if (calendar != null) {
            calculateEndDate(resource, calendar, repeater);
        }

        if (repeater.getInterval() > 0) {
            resource.setInterval(repeater.getInterval());
            resource.setIsRecurring(true);
            resource.setType(ScheduleType.parseCode(repeater.getScheduleType()).getParseString());
        }

        return resource;
    }

    /**
     * Sets the start to the calendar's time and the end to that time plus the whole minutes of the
     * repeater's maximum execution time, dropping any remainder. Example: 150000 ms adds 2
     * minutes, and anything below 60000 ms leaves no end date. The calendar passed in is changed
     * in place and stays at the end time after return.
     */
    private void calculateEndDate(CalendarResource resource, final Calendar calendar, final Repeater repeater) {
        resource.setStartDate(calendar.getTime());
        long maxExecutionMS = repeater.getMaxExecutionMS();
        if (maxExecutionMS >= 60000) {
            calendar.add(Calendar.MINUTE, (int)(maxExecutionMS / 60000));
            resource.setEndDate(calendar.getTime());
        } else {
            resource.setEndDate(null);
        }
    }

    /**
     * A new SimpleDateFormat is made per call because the class holds mutable parsing state and is
     * not thread-safe. Parsing is lenient by default, so out-of-range fields roll over. The result
     * is midnight of that day in the JVM default time zone.
     */
    private Calendar getCalendarDate(final String dateString) throws ParseException {
        SimpleDateFormat scheduleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Calendar dateTime = Calendar.getInstance();
        dateTime.setTime(scheduleDateFormat.parse(dateString));
        return dateTime;
    }

    /**
     * Combines the date with a fixed time of day and zone. Malformed input throws the unchecked
     * DateTimeParseException rather than ParseException, and an unknown zone ID makes ZoneId.of
     * throw.
     */
    private ZonedDateTime getDate(final String dateString, final String time, final String timezone) throws ParseException {
        return ZonedDateTime.of(LocalDate.from(DateTimeFormatter.ofPattern("yyyy-MM-dd").parse(dateString)), LocalTime.from(DateTimeFormatter.ISO_LOCAL_TIME.parse(time)), ZoneId.of(timezone));
    }

}
