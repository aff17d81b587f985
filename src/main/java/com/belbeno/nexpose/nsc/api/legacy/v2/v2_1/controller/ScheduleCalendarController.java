/*
 * Builds a calendar of scheduled work for the requesting silo and user, and reads and stores the
 * preferences that pick which kinds of event it shows. The calendar handler loads the preferences,
 * or a default-constructed set when none are stored. For each category flagged visible, it fetches
 * that schedule from its own service and turns it into calendar resources through the shared
 * assembler, appending everything to one list. The two prefs handlers copy the same nine settings
 * between CalendarPreferences and CalendarPreferenceResource, in opposite directions. Every
 * collaborator is assigned only through a setter, so each must be wired before a handler that uses
 * it runs.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.calendar.CalendarPreferences;
import com.belbeno.nex.domain.calendar.CalendarService;
import com.belbeno.nex.nsc.warehouse.IdentifiableWarehouseConfig;
import com.belbeno.nex.nsc.warehouse.WarehouseService;
import com.belbeno.nex.scheduler.system.SystemSchedulerService;
import com.belbeno.nex.scheduler.system.dao.ScheduledJobDetail;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.CalendarPreferenceResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.CalendarResource;
import com.belbeno.nexpose.nsc.controller.assembler.ScheduleCalendarResourceAssembler;
import com.belbeno.nexpose.report.CalendarReportDetails;
import com.belbeno.nexpose.report.ReportService;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.scheduler.SiloSchedule;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@APIEndpointController
public class ScheduleCalendarController extends BaseAPIController
{
    /**
     * Supplies the silo of the current request, both for the schedule lookup and for the silo tag
     * on report warning logs.
     */
    private ISiloIDProvider m_siloIDProvider;
    private ScheduleCalendarResourceAssembler m_scheduleCalendarResourceAssembler;
    private SchedulerService m_schedulerService;
    private ReportService m_reportService;
    private SystemSchedulerService m_systemSchedulerService;
    private WarehouseService m_warehouseService;
    private CalendarService m_calendarService;
    private IRequestUserProvider m_requestUserProvider;

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = siloIDProvider;
    }

    public void setScheduleCalendarResourceAssembler(ScheduleCalendarResourceAssembler assembler)
    {
        this.m_scheduleCalendarResourceAssembler = assembler;
    }

    public void setSchedulerService(SchedulerService schedulerService)
    {
        this.m_schedulerService = schedulerService;
    }

    public void setReportService(ReportService reportService)
    {
        this.m_reportService = reportService;
    }

    public void setSystemSchedulerService(SystemSchedulerService systemSchedulerService)
    {
        this.m_systemSchedulerService = systemSchedulerService;
    }

    public void setCalendarService(CalendarService calendarService)
    {
        this.m_calendarService = calendarService;
    }

    public void setWarehouseService(WarehouseService warehouseService)
    {
        this.m_warehouseService = warehouseService;
    }

    public void setRequestUserProvider(IRequestUserProvider requestUserProvider)
    {
        this.m_requestUserProvider = requestUserProvider;
    }

    @RequestMapping(value = "/schedule/calendar", method = RequestMethod.GET)
    public @ResponseBody Collection<CalendarResource> getScheduleCalendar(HttpServletRequest request, HttpServletResponse response) throws Throwable
    {
        // A null silo ID is rejected through Contracts before any schedule is read, so the later
        // lookups never see a missing silo.
        SiloID siloID = Contracts.nonNullValue(m_siloIDProvider.getID(), "silo ID");
        Collection<CalendarResource> events = new ArrayList<>();

        // Scan and blackout events both come from this single per-silo, per-user schedule object,
        // fetched once per request.
        SiloSchedule siloSchedule = m_schedulerService.getSiloSchedule(siloID, m_requestUserProvider.getUser().getID());

        CalendarPreferences prefs = m_calendarService.getCalendarPreferences();
        // With no stored preferences, the default constructor decides which categories show; this
        // same fallback appears in getCalendarPrefs.
        if(prefs == null)
        {
            prefs = new CalendarPreferences();
        }

        // Categories are appended in a fixed order: scans, blackouts, silo blackouts, reports,
        // backups, maintenance, then warehouse export, and the returned list keeps that order.
        if(prefs.isScansVisible())
        {
            m_scheduleCalendarResourceAssembler.toResource(siloSchedule.getScanSchedule(), request).forEach(events::add);
        }

        if(prefs.isBlackoutsVisible())
        {
            // One flag governs two lists, so hiding blackouts drops both the regular blackouts and
            // the silo-wide blackouts.
            m_scheduleCalendarResourceAssembler.toResource(siloSchedule.getBlackout(), request).forEach(events::add);
            m_scheduleCalendarResourceAssembler.toResource(siloSchedule.getSiloBlackout(), request).forEach(events::add);
        }

        if(prefs.isReportsVisible())
        {
            for(CalendarReportDetails crd : m_reportService.getCalendarReportDetails())
            {
                // The try sits inside the loop, so a ParseException for one report only skips that
                // report; with three reports where the second fails, events for the first and
                // third are still added.
                try
                {
                    m_scheduleCalendarResourceAssembler.toResource(crd, request).forEach(events::add);
                }
                catch(ParseException e)
                {
                    LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Failed retrieving a report schedule for the calendar.",
                            LogUtils.forSilo(m_siloIDProvider.getID()),
                            LogUtils.forReport(crd.getConfigID())), e);
                }
            }
        }

        if(prefs.isBackupsVisible()) {
            // Any exception from the backup lookup or its conversion is logged and swallowed, so
            // the calendar still returns the other categories; a missing or disabled backup
            // schedule adds nothing.
            try
            {
                ScheduledJobDetail backupDetails = m_systemSchedulerService.getScheduledBackupDetails();
                if(backupDetails != null && backupDetails.isEnabled()) {
                    m_scheduleCalendarResourceAssembler.toResource(backupDetails, request).forEach(events::add);
                }
            }
            catch(Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Failed retrieving the backup schedule for the calendar.", e);
            }
        }

        if(prefs.isMaintenanceVisible()) {
            // Same handling as backups: failures are logged rather than thrown, and a null or
            // disabled maintenance schedule contributes no events.
            try
            {
                ScheduledJobDetail maintenanceDetails = m_systemSchedulerService.getScheduledMaintenanceDetails();
                if(maintenanceDetails != null && maintenanceDetails.isEnabled()) {
                    m_scheduleCalendarResourceAssembler.toResource(maintenanceDetails, request).forEach(events::add);
                }
            }
            catch(Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Failed retrieving the maintenance schedule for the calendar.", e);
            }
        }

        // Warehouse export events need both the preference flag and a super user, so an ordinary
        // user never sees them whatever their preferences say; the user is fetched again here, not
        // reused from the schedule lookup.
        if(prefs.isWarehouseVisible()  && m_requestUserProvider.getUser().isSuperUser()) {
            try
            {
                IdentifiableWarehouseConfig warehouseDetails = m_warehouseService.getConfig();
                // A null config or a disabled export is skipped, the same way as the backup and
                // maintenance checks.
                if(warehouseDetails != null && warehouseDetails.isEnabled()) {
                    m_scheduleCalendarResourceAssembler.toResource(warehouseDetails, request).forEach(events::add);
                }
            }
            catch(Exception e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Failed retrieving the warehouse export schedule for the calendar.", e);
            }
        }

        // If every category is hidden or yields nothing, the client gets an empty list, not an
        // error.
        return events;
    }

    @RequestMapping(value = "/schedule/calendar/prefs", method = RequestMethod.GET)
    public @ResponseBody CalendarPreferenceResource getCalendarPrefs() throws Throwable
    {
        CalendarPreferences prefs = m_calendarService.getCalendarPreferences();

        if(prefs == null)
        {
            prefs = new CalendarPreferences();
        }

        // All nine settings are copied; collapseEvents and eventOverlap are read through should-
        // getters, and templateVisible is returned here although getScheduleCalendar never checks
        // it.
        CalendarPreferenceResource resourcePrefs = new CalendarPreferenceResource();
        resourcePrefs.setBackupsVisible(prefs.isBackupsVisible());
        resourcePrefs.setBlackoutsVisible(prefs.isBlackoutsVisible());
        resourcePrefs.setCollapseEvents(prefs.shouldCollapseEvents());
        resourcePrefs.setMaintenanceVisible(prefs.isMaintenanceVisible());
        resourcePrefs.setReportsVisible(prefs.isReportsVisible());
        resourcePrefs.setWarehouseVisible(prefs.isWarehouseVisible());
        resourcePrefs.setTemplateVisible(prefs.isTemplateVisible());
        resourcePrefs.setScansVisible(prefs.isScansVisible());
        resourcePrefs.setEventOverlap(prefs.shouldEventOverlap());
        return resourcePrefs;
    }

    @RequestMapping(value = "/schedule/calendar/prefs", method = RequestMethod.PUT)
    public void saveCalendarPrefs(@RequestBody CalendarPreferenceResource calendarPrefs, HttpServletResponse response) throws Throwable
    {
        // The nine values are passed by position, so their order must match the
        // CalendarPreferences constructor; swapping two arguments would silently store one setting
        // under another's name.
        CalendarPreferences calendarPreferences = new CalendarPreferences(calendarPrefs.getScansVisible(),
                calendarPrefs.getBlackoutsVisible(),
                calendarPrefs.getReportsVisible(),
                calendarPrefs.getBackupsVisible(),
                calendarPrefs.getMaintenanceVisible(),
                calendarPrefs.getWarehouseVisible(),
                calendarPrefs.getTemplateVisible(),
                calendarPrefs.getCollapseEvents(),
                calendarPrefs.getEventOverlap());
        // Both GET handlers read preferences back through getCalendarPreferences, so this save is
        // what changes the categories and options they return.
        m_calendarService.save(calendarPreferences);
    }
}
