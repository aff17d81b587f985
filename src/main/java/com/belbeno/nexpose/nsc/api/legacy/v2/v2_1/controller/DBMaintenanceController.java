/*
 * Exposes the database maintenance and backup schedules over HTTP, along with the console's time
 * zone. Each POST validates its JSON body and asks SystemSchedulerService to turn the repeat
 * settings and start date into a Quartz trigger. It then wraps the job options and trigger in a
 * ScheduledJobDetail and hands that to the scheduler. GET reads the stored detail back into the
 * same resource type, and DELETE removes the schedule. Validation failures arrive as BindException
 * and scheduler failures as SchedulerException, and the two exception handlers turn each into a
 * JSON list of localized messages with an error status.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.scheduler.system.SchedulerException;
import com.belbeno.nex.scheduler.system.SystemSchedulerService;
import com.belbeno.nex.scheduler.system.dao.BackupDetails;
import com.belbeno.nex.scheduler.system.dao.MaintenanceDetails;
import com.belbeno.nex.scheduler.system.dao.ScheduledJobDetail;
import com.belbeno.nex.scheduler.system.triggers.AbstractQuartzTrigger;
import com.belbeno.nex.scheduler.system.triggers.TriggerIdentifier;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.RequestErrorMessages;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.BackupResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ConsoleTimeResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.MaintenanceResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.RepeatScanSettingsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.MaintenanceResourceValidator;
import com.belbeno.nexpose.nsc.controller.validation.BackupResourceValidator;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.Trigger;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@APIEndpointController
public class DBMaintenanceController extends BaseAPIController {

    /**
     * Scheduler facade that builds triggers and stores, reads and removes both schedules; every
     * endpoint except the console-time one calls it without a null check, so it must be injected
     * before requests arrive.
     */
    private SystemSchedulerService m_systemSchedulerService;
    /**
     * Used only by the exception handlers, to serialize the collected error messages into the
     * string placed in the view model.
     */
    private ObjectMapper m_objectMapper;

    /**
     * Checks a BackupResource before any trigger is built; the maintenance validator below plays
     * the same role for MaintenanceResource.
     */
    private BackupResourceValidator m_backupResourceValidator;
    private MaintenanceResourceValidator m_maintenanceResourceValidator;

    public void setSystemSchedulerService(SystemSchedulerService systemSchedulerService) {
        m_systemSchedulerService = Contracts.nonNullValue(systemSchedulerService, "systemSchedulerService");
    }

    public void setObjectMapper(ObjectMapper m_objectMapper) {
        this.m_objectMapper = Contracts.nonNullValue(m_objectMapper, "objectMapper");
    }

    public void setBackupResourceValidator(BackupResourceValidator backupResourceValidator) {
        this.m_backupResourceValidator = Contracts.nonNullValue(backupResourceValidator, "backupResourceValidator");
    }

    public void setMaintenanceResourceValidator(MaintenanceResourceValidator maintenanceResourceValidator) {
        this.m_maintenanceResourceValidator = Contracts.nonNullValue(maintenanceResourceValidator, "maintenanceResourceValidator");
    }

    /**
     * Creates the maintenance schedule from the body and answers 201 with no body. A validation
     * error throws before the scheduler is called, so an invalid body never produces a trigger.
     */
    @RequestMapping(value = "/schedule_maintenance", method = {RequestMethod.POST})
    @ResponseBody
    public void scheduleDBMaintenance(@RequestBody MaintenanceResource maintenance, HttpServletRequest request,
                                      HttpServletResponse response) throws SchedulerException, BindException {
        Trigger trigger;
        validate(maintenance, m_maintenanceResourceValidator, "MaintenanceResource");

        if (maintenance.getRepeatMaintenanceSettings() == null) {
            // no repeat settings given: fall back to "daily" with a 0 interval
            trigger = m_systemSchedulerService.createMaintenanceTrigger("daily", 0, maintenance.getStartDate());
        } else {
            // Type and interval are passed through unchanged; their meaning is decided by
            // createMaintenanceTrigger, and the GET handler reports them back from the resulting
            // trigger.
            trigger = m_systemSchedulerService.createMaintenanceTrigger(maintenance.getRepeatMaintenanceSettings().getType(),
                                                                        maintenance.getRepeatMaintenanceSettings().getInterval(), maintenance.getStartDate());
        }

        // Argument order follows the MaintenanceDetails constructor: compression, reindex,
        // cleanup, pause of local scans, then cancellation window.
        MaintenanceDetails maintenanceDetails = new MaintenanceDetails(maintenance.getCompression(), maintenance.getReindex(), maintenance.getCleanup(),
                                                                       maintenance.getPauseLocalScans(), maintenance.getCancellationWindow());

        // The enabled flag travels with the job detail rather than the trigger, and GET reads it
        // back through isEnabled().
        ScheduledJobDetail<MaintenanceDetails> scheduledJobDetail = new ScheduledJobDetail<>(maintenanceDetails, trigger, maintenance.isEnabled());
        m_systemSchedulerService.scheduleMaintenance(scheduledJobDetail);
        response.setStatus(201);
    }

    /**
     * Returns a collection holding either nothing or the single stored maintenance schedule; it is
     * empty when nothing is stored or the stored job reports no next fire time.
     */
    @RequestMapping(value = "/schedule_maintenance", method = {RequestMethod.GET})
    @ResponseBody
    public Collection<MaintenanceResource> getScheduledDBMaintenance(HttpServletRequest request,
                                                                     HttpServletResponse response) throws SchedulerException {
        Collection<MaintenanceResource> resource = new ArrayList<>();
        ScheduledJobDetail<MaintenanceDetails> scheduledJobDetail = m_systemSchedulerService.getScheduledMaintenanceDetails();
        // createMaintenanceResourceFromMaintenanceDetails reads getNextFireTime() without checking
        // it, so it is called only after hasNextFireTime() is true.
        if (scheduledJobDetail != null && scheduledJobDetail.hasNextFireTime()) {
            resource.add(createMaintenanceResourceFromMaintenanceDetails(scheduledJobDetail));
        }
        return resource;
    }

    /**
     * DELETE handler that removes the maintenance schedule and answers 200; it shares its method
     * name with the POST handler and differs only by taking no body.
     */
    @RequestMapping(value = "/schedule_maintenance", method = {RequestMethod.DELETE})
    @ResponseBody
    public void scheduleDBMaintenance(HttpServletRequest request, HttpServletResponse response) throws SchedulerException {
        m_systemSchedulerService.removeMaintenanceSchedule();
        response.setStatus(200);
    }

    /**
     * Same flow as the maintenance POST, with the backup validator, createBackupTrigger and
     * BackupDetails in place of their maintenance counterparts; answers 201.
     */
    @RequestMapping(value = "/schedule_backup", method = {RequestMethod.POST})
    @ResponseBody
    public void scheduleDBBackup(@RequestBody BackupResource backup, HttpServletRequest request, HttpServletResponse response)
        throws SchedulerException, BindException {

        Trigger trigger;
        validate(backup, m_backupResourceValidator, "BackupResource");

        if (backup.getRepeatMaintenanceSettings() == null) {
            // no repeat settings given: fall back to "daily" with a 0 interval
            trigger = m_systemSchedulerService.createBackupTrigger("daily", 0, backup.getStartDate());
        } else {
            trigger = m_systemSchedulerService.createBackupTrigger(backup.getRepeatMaintenanceSettings().getType(),
                                                                   backup.getRepeatMaintenanceSettings().getInterval(), backup.getStartDate());
        }

        // Constructor order: platform-independent flag, description, pause of local scans,
        // cancellation window.
        BackupDetails backupDetails = new BackupDetails(backup.isPlatformIndependent(),
                                                        backup.getDescription(), backup.getPauseLocalScans(), backup.getCancellationWindow());
        ScheduledJobDetail<BackupDetails> scheduledJobDetail = new ScheduledJobDetail<>(backupDetails, trigger, backup.isEnabled());
        m_systemSchedulerService.scheduleBackup(scheduledJobDetail);
        response.setStatus(201);
    }

    /**
     * Like the maintenance GET: empty when no backup is stored or it has no next fire time,
     * otherwise exactly one BackupResource.
     */
    @RequestMapping(value = "/schedule_backup", method = {RequestMethod.GET})
    @ResponseBody
    public Collection<BackupResource> getScheduledDBBackup(HttpServletRequest request, HttpServletResponse response)
        throws SchedulerException {
        Collection<BackupResource> resource = new ArrayList<>();
        ScheduledJobDetail<BackupDetails> scheduledJobDetail = m_systemSchedulerService.getScheduledBackupDetails();
        if (scheduledJobDetail != null && scheduledJobDetail.hasNextFireTime()) {
            resource.add(createBackupResourceFromBackupDetails(scheduledJobDetail));
        }
        return resource;
    }

    /**
     * Removes the stored backup schedule and answers 200.
     */
    @RequestMapping(value = "/schedule_backup", method = {RequestMethod.DELETE})
    @ResponseBody
    public void scheduleDBBackup(HttpServletRequest request, HttpServletResponse response) throws SchedulerException {
        m_systemSchedulerService.removeBackupSchedule();
        response.setStatus(200);
    }

    /**
     * Reports the JVM default time zone in two forms: the UTC offset in effect right now and the
     * zone ID.
     */
    @RequestMapping(value = "/console/time", method = {RequestMethod.GET})
    @ResponseBody
    public ConsoleTimeResource getConsoleTimeInformation() throws SchedulerException {
        // The "Z" pattern gives the RFC 822 offset of the current instant in the default zone,
        // e.g. "+0530" for a zone five and a half hours ahead of UTC; since it is taken from the
        // current time, it reflects any daylight saving in effect at the call.
        DateFormat dateFormat = new SimpleDateFormat("Z");
        String timeZoneOffset = dateFormat.format(Calendar.getInstance().getTime());
        return new ConsoleTimeResource(timeZoneOffset, TimeZone.getDefault().getID());
    }

    //----------------
    // Errors
    //----------------

    @ExceptionHandler(value = SchedulerException.class)
    public ModelAndView handleSchedulerException(SchedulerException se, HttpServletResponse response, Locale locale)
        throws IOException {
        // The SchedulerException's error code name doubles as the message key; it is resolved with
        // no arguments for the request locale and becomes the only entry in the error list.
        RequestErrorMessages errors = new RequestErrorMessages();
        String messageKey = se.getErrorCode().getErrorName();
        errors.addError(m_messageSource.getMessage(messageKey, null, locale));

        ModelAndView modelAndView = new ModelAndView();
        // The errors are serialized here and passed to the view as a prebuilt JSON string under
        // "response", not as an object.
        modelAndView.addObject("response", m_objectMapper.writeValueAsString(errors));

        // errors about non-admin users are reported as unauthorized, all others as bad requests
        if (!messageKey.contains("non_admin")) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        } else {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }

        modelAndView.setViewName("responses/jsonResponse");
        return modelAndView;
    }

    @ExceptionHandler(value = BindException.class)
    public ModelAndView handleBindException(BindException be, HttpServletResponse response, Locale locale) throws IOException {
        // Only field errors whose isBindingFailure() is false get a message; values that could not
        // be converted to the field's type are left out of the list, and the response is always
        // 400.
        RequestErrorMessages errors = new RequestErrorMessages();
        List<FieldError> fieldErrors = (List<FieldError>) (List) be.getAllErrors();
        for (FieldError e : fieldErrors) {
            if (!e.isBindingFailure()) {
                errors.addError(m_messageSource.getMessage(e, locale));
            }
        }

        ModelAndView modelAndView = new ModelAndView();
        modelAndView.addObject("response", m_objectMapper.writeValueAsString(errors));

        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        modelAndView.setViewName("responses/jsonResponse");
        return modelAndView;
    }

    /**
     * Runs the given Spring Validator against t, recording into a BeanPropertyBindingResult named
     * className, and throws BindException if any error was recorded; handleBindException then
     * turns it into the 400 response. The name takes part in the message codes Spring builds for
     * each error.
     */
    protected <T> void validate(T t, Validator validator, String className) throws BindException {
        BindingResult result = new BeanPropertyBindingResult(t, className);
        validator.validate(t, result);
        if (result.hasErrors()) {
            throw new BindException(result);
        }
    }

    /**
     * Maps a stored backup job back into the POST resource shape; start and next run dates are the
     * trigger's Date values converted to epoch milliseconds.
     */
    private BackupResource createBackupResourceFromBackupDetails(ScheduledJobDetail<BackupDetails> jobDetail) {
        BackupResource backupResource = new BackupResource();
        backupResource.setDescription(jobDetail.getJobType().getDescription());
        backupResource.setPlatformIndependent(jobDetail.getJobType().isPlatformIndependent());
        backupResource.setEnabled(jobDetail.isEnabled());
        backupResource.setStartDate(jobDetail.getTrigger().getStartTime().getTime());
        backupResource.setNextRunDate(jobDetail.getTrigger().getNextFireTime().getTime());
        backupResource.setPauseLocalScans(jobDetail.getJobType().shouldPauseLocalScans());
        backupResource.setCancellationWindow(jobDetail.getJobType().getCancellationWindow());
        // Only AbstractQuartzTrigger exposes a repeat interval and a user-interface name. Any
        // other trigger is reported as "daily" with interval 0, the same defaults the POST handler
        // uses when no repeat settings are sent.
        if (jobDetail.getTrigger() instanceof AbstractQuartzTrigger) {
            backupResource.setRepeatScanSettings(createRepeatScanSettingsResource(TriggerIdentifier.userInterfaceName((AbstractQuartzTrigger) jobDetail.getTrigger()),
                                                                                  ((AbstractQuartzTrigger) jobDetail.getTrigger()).getRepeatInterval()));
        } else {
            backupResource.setRepeatScanSettings(createRepeatScanSettingsResource("daily", 0));
        }
        return backupResource;
    }

    /**
     * Maintenance counterpart of the backup mapping; the repeat-settings fallback below works the
     * same way.
     */
    private MaintenanceResource createMaintenanceResourceFromMaintenanceDetails(ScheduledJobDetail<MaintenanceDetails> jobDetail) {
        MaintenanceResource maintenanceResource = new MaintenanceResource();
        maintenanceResource.setDoCleanUp(jobDetail.getJobType().performCleanup());
        maintenanceResource.setDoCompress(jobDetail.getJobType().performCompression());
        maintenanceResource.setReindex(jobDetail.getJobType().performReindex());
        maintenanceResource.setStartDate(jobDetail.getTrigger().getStartTime().getTime());
        maintenanceResource.setNextRunDate(jobDetail.getTrigger().getNextFireTime().getTime());
        maintenanceResource.setPauseLocalScans(jobDetail.getJobType().shouldPauseLocalScans());
        maintenanceResource.setEnabled(jobDetail.isEnabled());
        maintenanceResource.setCancellationWindow(jobDetail.getJobType().getCancellationWindow());
        if (jobDetail.getTrigger() instanceof AbstractQuartzTrigger) {
            maintenanceResource.setRepeatScanSettings(createRepeatScanSettingsResource(TriggerIdentifier.userInterfaceName((AbstractQuartzTrigger) jobDetail.getTrigger()),
                                                                                       ((AbstractQuartzTrigger) jobDetail.getTrigger()).getRepeatInterval()));
        } else {
            maintenanceResource.setRepeatScanSettings(createRepeatScanSettingsResource("daily", 0));
        }
        return maintenanceResource;
    }

    /**
     * Builds the repeat-settings part of a response from a type name and interval, e.g. ("daily",
     * 0) for the fallback case.
     */
    private RepeatScanSettingsResource createRepeatScanSettingsResource(String type, int interval) {
        RepeatScanSettingsResource repeatScanSettingsResource = new RepeatScanSettingsResource();
        repeatScanSettingsResource.setInterval(interval);
        repeatScanSettingsResource.setType(type);
        return repeatScanSettingsResource;
    }
}
