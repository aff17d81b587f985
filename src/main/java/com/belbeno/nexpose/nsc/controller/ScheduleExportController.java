package com.belbeno.nexpose.nsc.controller;

import com.google.common.collect.Lists;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.scheduler.ScheduleExportBuilder;
import com.belbeno.nexpose.scheduler.ScheduleExportException;
import com.belbeno.nexpose.scheduler.ScheduleExportService;
import com.belbeno.nexpose.scheduler.ScheduleExportUID;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.scheduler.Repeater;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ValidationException;

import org.quartz.SchedulerException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Controller for ICS subscriptions, exports, and schedule retrievals
 */
@PrivateAPI
public class ScheduleExportController extends BaseController {

    private SchedulerService m_schedulerService;
    private SiteService m_siteService;
    private ScheduleExportBuilder m_scheduleExportBuilder;
    private ScheduleExportService m_scheduleExportService;
    private ISiloIDProvider m_siloIDProvider;
    private IRequestUserProvider m_requestUserProvider;

    /** The file name of the generated iCalendar file. */
    private static final String FILENAME = "Scan_Calendar.ics";

    public void setSiteService(SiteService siteService) {
        // Every dependency is checked for null when it is injected, so the handlers below do not
        // recheck.
        m_siteService = (SiteService) Contracts.nonNullValue(siteService, "site service");
    }

    public void setSchedulerService(SchedulerService schedulerService) {
        m_schedulerService = (SchedulerService) Contracts.nonNullValue(schedulerService, "scheduler service");
    }

    public void setScheduleExportBuilder(ScheduleExportBuilder scheduleExportBuilder) {
        m_scheduleExportBuilder = (ScheduleExportBuilder) Contracts.nonNullValue(scheduleExportBuilder, "schedule export builder");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider) {
        m_siloIDProvider = (ISiloIDProvider) Contracts.nonNullValue(siloIDProvider, "silo ID provider");
    }

    public void setScheduleExportService(ScheduleExportService scheduleExportService) {
        m_scheduleExportService = (ScheduleExportService) Contracts.nonNullValue(scheduleExportService, "schedule export service");
    }

    public void setRequestUserProvider(IRequestUserProvider requestUserProvider) {
        m_requestUserProvider = (IRequestUserProvider) Contracts.nonNullValue(requestUserProvider, "request user provider");
    }

    /**
     * Check to see if the user has any active site schedules
     * @return 0 or 1 representing inactive and active schedule statuses <br />
     * -1, user is not an admin
     */
    @RequestMapping(value = "calendar/active_schedules",
            method = RequestMethod.GET)
    @ResponseBody
    public int hasActiveSchedule() {
        final Collection<Site> sites = m_siteService.getSites();

        // Admin Check
        if (!m_requestUserProvider.getUser().isAdmin()) {
            // Non-admins get -1 before any schedule is read.
            return -1;
        }

        try {
            // Returns 1 at the first enabled repeater of any site. Returns 0 only after every site
            // has been checked, including when there are no sites.
            for (final Site site : sites) {
                final List<Repeater> repeaters = Lists
                        .newArrayList(m_schedulerService.getSiteSchedule(m_siloIDProvider.getID(), site.getID()).getRepeaters());
                for (final Repeater repeater : repeaters) {
                    if (repeater.isEnabled()) {
                        return 1;
                    }
                }
            }
            return 0;
        } catch (SchedulerException e) {
            LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Exception when retrieving the site schedule")
                    .with(LogContext.context(m_siloIDProvider.getID())), e);
            // A scheduler failure is logged and reported as 0, so callers cannot tell a failed
            // lookup from "no active schedules".
            return 0;
        }
    }

    /**
     * Return a Calendar .ics file containing all of the silo's scheduled scans
     * @param response The servlet response
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "calendar/silo_ics_file",
            method = RequestMethod.GET,
            produces = "text/calendar")
    public void getICSFile(HttpServletResponse response) {
        // The export runs before setResponseAsFile, so if it throws, the response has not yet been
        // marked as a file.
        final Calendar calendar = m_scheduleExportBuilder.exportSiloSchedule();
        setResponseAsFile(FILENAME, response);
        try {
            final ServletOutputStream outputStream = response.getOutputStream();
            // Passing true makes the outputter validate the calendar, and an invalid calendar
            // raises ValidationException.
            CalendarOutputter calendarOutputter = new CalendarOutputter(true);
            calendarOutputter.output(calendar, outputStream);
        } catch (IOException | ValidationException e) {
            LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Exception when exporting silo ICS file")
                    .with(LogContext.context(m_siloIDProvider.getID())), e);
        }
    }

    /**
     * Retrieve the .ics file for a subscription request
     * @param request The http servlet request
     * @param response The http servlet response
     * @param siloID The silo ID
     * @param icsUID The ICS UID for the subscription
     */
    @RequestMapping(value = "{silo_id}/calendar/ics/{uid}",
            method = RequestMethod.GET,
            produces = "text/calendar")
    public void getICSSubscription(HttpServletRequest request, HttpServletResponse response, @PathVariable("silo_id") String siloID, @PathVariable("uid") String icsUID) {
        // The UID is built outside the try, so anything its constructor throws is not turned into
        // a 404.
        final ScheduleExportUID scheduleExportUID = new ScheduleExportUID(icsUID);
        // The caller's remote address is logged at debug level on every subscription fetch.
        LoggerConstants.DEFAULT_LOGGER.debug(LogMessageBuilder.log("Silo ICS subscription request from {}")
                .with(LogContext.context(scheduleExportUID)), request.getRemoteAddr());
        try {
            final Calendar calendar = m_scheduleExportBuilder.exportSiloSchedule(new SiloID(siloID), scheduleExportUID);
            final ServletOutputStream outputStream = response.getOutputStream();
            CalendarOutputter calendarOutputter = new CalendarOutputter(true);
            calendarOutputter.output(calendar, outputStream);
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Silo ICS subscription request unsuccessful")
                    .with(LogContext.context(scheduleExportUID)), e);
            response.setStatus(404);
        }
    }

    /**
     * Retrieve the silo ID
     */
    @RequestMapping(value = "calendar/silo_id",
            method = RequestMethod.GET)
    @ResponseBody
    public String getSiloID() {
        return m_siloIDProvider.getID().toString();
    }

    /**
     * Enables an ICS subscription for the silo
     * @param request The http servlet request
     * @param response The http servlet response
     * @return Returns the enabled Schedule Export UID
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "calendar/ics/enable",
            method = RequestMethod.GET)
    @ResponseBody
    public String enableICSSubscription(HttpServletRequest request, HttpServletResponse response) {
        // The UID is returned as its toString form in the response body.
        return m_scheduleExportService.enableICSSubscriptionForSilo().toString();
    }

    /**
     * Disables an ICS subscription for the silo
     * @param request The http servlet request
     * @param response The http servlet response
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "calendar/ics/disable",
            method = RequestMethod.POST)
    public void removeICSSubscription(HttpServletRequest request, HttpServletResponse response) {
        try {
            m_scheduleExportService.removeICSSubscriptionLinkForSilo();
        } catch (ScheduleExportException e) {
            LoggerConstants.DEFAULT_LOGGER.error(LogMessageBuilder.log("Silo ICS deletion request unsuccessful")
                    .with(LogContext.context(m_siloIDProvider.getID())), e);
        }
    }

    /**
     * Checks if the silo has an ICS subscription already enabled
     * @return Returns true if an ICS subscription has been enabled for the silo
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "calendar/ics/active",
            method = RequestMethod.GET)
    @ResponseBody
    public boolean doesICSSubscriptionExistForSilo() {
        return m_scheduleExportService.doesICSSubscriptionAlreadyExistForSilo();
    }

    /**
     * Retrieves the Schedule Export UID for the silo
     * @return Returns the Schedule Export UID for the silo
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "calendar/ics/uid",
            method = RequestMethod.GET)
    @ResponseBody
    public String getICSSubscriptionUID() {
        return m_scheduleExportService.getICSSubscriptionID().toString();
    }
}
