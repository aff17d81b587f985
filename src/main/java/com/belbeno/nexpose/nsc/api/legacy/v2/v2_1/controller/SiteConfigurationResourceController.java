/*
 * Serves the legacy v2.1 REST endpoints under /site_configurations: reading, creating, updating
 * and deleting whole site configurations, and reading or changing a site's scan schedules, user
 * access, credentials and alerts. Request bodies are checked by the injected validators through
 * the two validate helpers, turned into SiteConfig or alert objects by the assemblers, and passed
 * to SiteService; reads run the other way, with assemblers turning service results into resources.
 * Schedule and user-access changes load the full site configuration, edit it in memory and write
 * it back with updateSite. Validation failures surface as BindException, which handleBindException
 * turns into a 400 JSON message list, while SiteServiceCodedException goes to the error-code
 * handler. Collaborators arrive through setters, and the handlers use the fields without null
 * checks.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.assessment.credential.CredentialID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.config.discovery.service.DiscoveryConfigServiceException;
import com.belbeno.nexpose.credentials.ScanCredentialsException;
import com.belbeno.nexpose.credentials.service.IScanCredentialService;
import com.belbeno.nexpose.credentials.service.ScanCredentialServiceException;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.RequestErrorMessages;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.AlertResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.ScanSchedulesResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.SiteConfigurationResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.SiteUserResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.TargetCredentialsResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AlertResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AlertResourceList;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanScheduleResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteConfigurationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.SiteUserResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.AlertResourceValidator;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.ScanSchedulesResourceValidator;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.validator.SiteConfigurationValidator;
import com.belbeno.nexpose.nsc.controller.ErrorCodeExceptionHandler;
import com.belbeno.nexpose.nsc.scan.ScanConfigurationException;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.nexpose.site.SiteConfig;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.repo.SiteRepositoryException;
import com.belbeno.nexpose.site.service.ActiveScanException;
import com.belbeno.nexpose.site.service.SiteServiceCodedException;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.scheduler.Schedule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.Validator;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

@APIEndpointController
public class SiteConfigurationResourceController extends BaseAPIController {
    /**
     * Used only by handleBindException, to render the collected error messages as a JSON string.
     */
    private ObjectMapper m_objectMapper;
    private SiteService m_siteService;
    /**
     * Used only by createSiteConfiguration, to look up the default engine when a request names
     * none.
     */
    private ScanEngineService m_scanEngineService;
    private IScanCredentialService m_scanCredentialService;
    /**
     * Supplies getUsers with the users that lack all-site scope.
     */
    private UserService m_userService;
    private ScanSchedulesResourceValidator m_scanSchedulesResourceValidator;
    private SiteConfigurationValidator m_siteConfigurationValidator;
    private ScanSchedulesResourceAssembler m_scanScheduleAssembler;
    private SiteConfigurationResourceAssembler m_siteConfigurationAssembler;
    private TargetCredentialsResourceAssembler m_targetCredentialsResourceAssembler;
    private SiteUserResourceAssembler m_siteUserResourceAssembler;
    private AlertResourceAssembler m_alertResourceAssembler;
    private AlertResourceValidator m_alertResourceValidator;
    /**
     * Receives SiteServiceCodedException instances that carry an error code; see
     * handleSiteConfigurationResourceException.
     */
    private ErrorCodeExceptionHandler m_errorCodeExceptionHandler;

    public void setObjectMapper(ObjectMapper mapper) {
        // Each of these setters stores its collaborator after passing it through
        // Contracts.nonNullValue with a label naming the value.
        m_objectMapper = (ObjectMapper)Contracts.nonNullValue(mapper, "object mapper");
    }

    public void setSiteService(SiteService service) {
        m_siteService = (SiteService)Contracts.nonNullValue(service, "site service");
    }

    public void setScanEngineService(ScanEngineService service) {
        m_scanEngineService = (ScanEngineService)Contracts.nonNullValue(service, "scan engine service");
    }

    public void setScanSchedulesResourceValidator(ScanSchedulesResourceValidator validator) {
        m_scanSchedulesResourceValidator = (ScanSchedulesResourceValidator)Contracts.nonNullValue(validator, "scan schedule validator");
    }

    public void setSiteConfigurationValidator(SiteConfigurationValidator validator) {
        m_siteConfigurationValidator = (SiteConfigurationValidator)Contracts.nonNullValue(validator, "site configuration validator");
    }

    public void setScanSchedulesResourceAssembler(ScanSchedulesResourceAssembler assembler) {
        m_scanScheduleAssembler = (ScanSchedulesResourceAssembler)Contracts.nonNullValue(assembler, "scan schedule assembler");
    }

    public void setSiteConfigurationResourceAssembler(SiteConfigurationResourceAssembler assembler) {
        m_siteConfigurationAssembler = (SiteConfigurationResourceAssembler)Contracts.nonNullValue(assembler, "site configuration assembler");
    }

    public void setTargetCredentialsResourceAssembler(TargetCredentialsResourceAssembler assembler) {
        m_targetCredentialsResourceAssembler = (TargetCredentialsResourceAssembler)Contracts.nonNullValue(assembler, "scan credentials assembler");
    }

    public void setScanCredentialService(IScanCredentialService service) {
        m_scanCredentialService = (IScanCredentialService)Contracts.nonNullValue(service, "scan credential service");
    }

    public void setSiteUserResourceAssembler(SiteUserResourceAssembler assembler) {
        m_siteUserResourceAssembler = (SiteUserResourceAssembler)Contracts.nonNullValue(assembler, "site user assembler");
    }

    public void setAlertResourceAssembler(AlertResourceAssembler assembler) {
        m_alertResourceAssembler = (AlertResourceAssembler)Contracts.nonNullValue(assembler, "alerts assembler");
    }

    public void setAlertResourceValidator(AlertResourceValidator validator) {
        m_alertResourceValidator = (AlertResourceValidator)Contracts.nonNullValue(validator, "alert resource validator");
    }

    public void setUserService(UserService service) {
        m_userService = (UserService)Contracts.nonNullValue(service, "user service");
    }

    public void setErrorCodeExceptionHandler(ErrorCodeExceptionHandler m_errorCodeExceptionHandler) {
        // Stored as given, without the nonNullValue check the other setters apply.
        this.m_errorCodeExceptionHandler = m_errorCodeExceptionHandler;
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public SiteConfigurationResource getSiteConfiguration(@PathVariable("site_id") int siteId,
                                                          HttpServletRequest request)
        throws SiteServiceException {
        // Loads the site through the service call that skips credential decryption, and the
        // assembler builds the response from that config and the request.
        SiteConfig siteConfigWithoutCredentialDecryption = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));
        return m_siteConfigurationAssembler.toResource(siteConfigWithoutCredentialDecryption, request);
    }

    @ResponseStatus(HttpStatus.CREATED)
    @RequestMapping(value = "/site_configurations",
        method = RequestMethod.POST)
    @ResponseBody
    public int createSiteConfiguration(@RequestBody final SiteConfigurationResource resource,
                                       HttpServletRequest request)
        throws SiteServiceException, BindException, DiscoveryConfigServiceException, ScanCredentialsException, ScanConfigurationException, ScanCredentialServiceException, InvalidAddressException {

        // Only a non-null body with an engine ID of zero or less is filled in, and a positive ID
        // is kept as sent. Example: engineID 0 is replaced by the default engine's ID, while
        // engineID 3 reaches validation unchanged.
        if( resource != null && resource.getEngineID() <= 0 ) {
            // a post without an engine id falls back to the default engine
            EngineID defaultScanEngineID;
            try {
                defaultScanEngineID = m_scanEngineService.getDefaultScanEngineID();
            } catch( ScanEngineServiceException e ) {
                // The engine-service failure is wrapped so the method stays within its declared
                // exceptions.
                throw new SiteServiceException("Unable to load the default scan engine for new site", e );
            }
            // With no default engine, the ID stays at zero or below and the validator sees it
            // exactly as sent.
            if( defaultScanEngineID != null ) {
                resource.setEngineID(defaultScanEngineID.getID());
            }
        }

        // Validation runs after the engine default is applied, so a missing engine ID is not
        // reported when a default exists; any error raises BindException before anything is
        // assembled or saved.
        validate(resource, m_siteConfigurationValidator, "SiteConfigurationResource");
        SiteConfig siteConfig = m_siteConfigurationAssembler.toSiteConfig(resource);

        // The response body is the numeric ID of the newly created site, sent with status 201.
        return m_siteService.createSite(siteConfig).getID();
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}",
        method = RequestMethod.PUT)
    public void updateSiteConfiguration(@PathVariable("site_id") int siteId,
                                        @RequestBody final SiteConfigurationResource resource,
                                        HttpServletRequest request)
        throws SiteServiceException, BindException, DiscoveryConfigServiceException, ScanCredentialsException, ScanConfigurationException, ScanCredentialServiceException, InvalidAddressException, ScanTemplateServiceException {
        // The site named in the resource body must be the site of the path, or the request is
        // rejected.
        validate(resource, m_siteConfigurationValidator, "SiteConfigurationResource");
        // This check runs after validation, so a body that fails validation reports those errors
        // rather than the mismatch. Example: PUT /site_configurations/7 with id 8 in the body
        // throws here, and handleBindException answers 400 with the field message.
        if (resource.getId() != siteId) {
            BindingResult result = new BeanPropertyBindingResult(resource, "SiteConfigurationResource");
            result.addError(new FieldError("SiteConfigurationResource", "id", "The site ID in the body must match the site ID in the URL."));
            throw new BindException(result);
        }
        SiteConfig siteConfig = m_siteConfigurationAssembler.toSiteConfig(resource);

        // The config passed to updateSite is built from the request body alone; the stored site is
        // not loaded first.
        m_siteService.updateSite(siteConfig);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}",
        method = RequestMethod.DELETE)
    public void deleteSiteConfiguration(@PathVariable("site_id") int siteId,
                                        HttpServletRequest request)
        throws SiteServiceException, ActiveScanException {
        // ActiveScanException, declared here, is not handled in this controller and propagates as
        // thrown by the service.
        m_siteService.removeSite(new SiteID(siteId));
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}/alerts/{alert_id}",
        method = RequestMethod.DELETE)
    public void removeSiteAlert(@PathVariable("site_id") int siteId,
                                @PathVariable("alert_id") int alertId)
        throws SiteServiceException {
        // IDs of zero or less make this a no-op that still answers 200; no error is reported.
        if (siteId > 0 && alertId > 0){
            m_siteService.removeSiteAlert(new SiteID(siteId), alertId);

        }
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}/scan_schedules",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public Collection<ScanScheduleResource> getScanSchedules(@PathVariable("site_id") int siteId,
                                                             HttpServletRequest request)
        throws SiteServiceException {
        SiteConfig siteConfigWithoutCredentialDecryption = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));

        // The site ID comes from the loaded config rather than the path, and the schedule passed
        // can be null for a site that has never had one, as the null check in addScanSchedules
        // shows.
        return m_scanScheduleAssembler.toResource(siteConfigWithoutCredentialDecryption.getSiteID(), siteConfigWithoutCredentialDecryption.getScanConfig().schedule(), request);
    }

    @ResponseStatus(HttpStatus.CREATED)
    @RequestMapping(value = "/site_configurations/{site_id}/scan_schedules",
        method = RequestMethod.POST)
    public void addScanSchedules(@RequestBody final Collection<ScanScheduleResource> scanSchedulesResources,
                                 @PathVariable("site_id") int siteId)
        throws SiteServiceException, BindException {

        // Every element is validated before the site is loaded, so a bad element leaves the stored
        // schedules untouched.
        validate(scanSchedulesResources, m_scanSchedulesResourceValidator, "ScanScheduleResource");

        SiteConfig siteConfigWithoutCredentialDecryption = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));


        Schedule schedule = siteConfigWithoutCredentialDecryption.getScanConfig().schedule();

        // If this is the first call to create schedules, the schedule will be null
        if (schedule == null) {
            schedule = new Schedule();
            // The new Schedule is attached before repeaters are added, so they end up in the
            // config that updateSite saves.
            siteConfigWithoutCredentialDecryption.getScanConfig().schedule(schedule);
        }

        // add the newly created schedule to any that may already exist...
        ScanTemplateID scanTemplateID = new ScanTemplateID(siteConfigWithoutCredentialDecryption.getScanConfig().getScanTemplate().getID());

        // Each resource becomes one repeater tied to the site's current scan template; repeaters
        // already in the schedule are kept and the new ones added to them.
        for (ScanScheduleResource scanScheduleResource: scanSchedulesResources) {
            schedule.addRepeater(m_scanScheduleAssembler.toRepeater(scanScheduleResource, scanTemplateID));
        }

        // The whole site configuration is written back, not just its schedule.
        m_siteService.updateSite(siteConfigWithoutCredentialDecryption);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}/scan_schedules",
        method = RequestMethod.PUT)
    public void updateScanSchedules(@RequestBody final Collection<ScanScheduleResource> scanSchedulesResources,
                                    @PathVariable("site_id") int siteId)
        throws SiteServiceException, BindException {

        validate(scanSchedulesResources, m_scanSchedulesResourceValidator, "ScanScheduleResource");

        SiteConfig siteConfigWithoutCredentialDecryption = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));

        ScanTemplateID scanTemplateID = new ScanTemplateID(siteConfigWithoutCredentialDecryption.getScanConfig().getScanTemplate().getID());
        // Unlike the POST handler, the schedule is built from the body alone, so repeaters not in
        // the body are not carried over when the site is saved.
        Schedule s = m_scanScheduleAssembler.toSchedule(scanSchedulesResources, scanTemplateID);

        siteConfigWithoutCredentialDecryption.getScanConfig().schedule(s);
        m_siteService.updateSite(siteConfigWithoutCredentialDecryption);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/site_configurations/{site_id}/scan_schedules",
        method = RequestMethod.DELETE)
    public void deleteScanSchedules(@PathVariable("site_id") int siteId) throws SiteServiceException {
        SiteConfig siteConfigWithoutCredentialDecryption = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));

        // A freshly constructed Schedule, not null, replaces the old one, so the config still
        // holds a schedule object after the delete.
        Schedule schedule = new Schedule();

        siteConfigWithoutCredentialDecryption.getScanConfig().schedule(schedule);
        m_siteService.updateSite(siteConfigWithoutCredentialDecryption);
    }

    @RequestMapping(value = "/site_configurations/{site_id}/users/{user_id}",
        method = RequestMethod.DELETE)
    public void removeUserSiteAccess(@PathVariable("site_id") int siteId,
                               @PathVariable("user_id") int userId)
        throws SiteServiceException {

        // Read-modify-write: load the site, change its user list, save the whole config. IDs of
        // zero or less skip all of it and still succeed.
        if (siteId > 0 && userId > 0){
            SiteConfig siteConfig = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));

            siteConfig.removeUser(userId);

            m_siteService.updateSite(siteConfig);
        }
    }

    @RequestMapping(value = "/site_configurations/{site_id}/users/{user_id}",
        method = RequestMethod.PUT)
    public void addUserSiteAccess(@PathVariable("site_id") int siteId,
                               @PathVariable("user_id") int userId)
        throws SiteServiceException {

        // Same pattern as removeUserSiteAccess, adding the user instead; IDs of zero or less skip
        // the update.
        if (siteId > 0 && userId > 0) {
            SiteConfig siteConfig = m_siteService.getSiteConfigWithoutCredentialDecryption(new SiteID(siteId));

            siteConfig.addUser(userId);

            m_siteService.updateSite(siteConfig);
        }
    }

    @RequestMapping(value = "/site_configurations/{site_id}/credentials",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<TargetCredentialsResource> getCredentials(@PathVariable("site_id") int siteId,
                                                         HttpServletRequest request,
                                                         HttpServletResponse response) {
        SiteID siteID = new SiteID(siteId);
        try {
            // Fetches every credential of the site and lets the assembler turn the list into
            // resources using the site ID and request.
            return m_targetCredentialsResourceAssembler.toResources(siteID, m_scanCredentialService.getAllCredentialsForSite(siteID), request);
        } catch (ScanCredentialServiceException e) {
            // A credential-service failure becomes status 503 with a null body instead of a thrown
            // exception.
            response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        }
        return null;
    }

    @RequestMapping(value = "/site_configurations/{site_id}/credentials/{credential_id}",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public TargetCredentialsResource getCredential(@PathVariable("site_id") int siteId,
                                                   @PathVariable("credential_id") Integer credentialId,
                                                   HttpServletRequest request,
                                                   HttpServletResponse response) {
        SiteID siteID = new SiteID(siteId);
        try {
            // The boxed credentialId is wrapped straight into CredentialID; service failures take
            // the same 503-and-null path as getCredentials.
            return m_targetCredentialsResourceAssembler.toResource(siteID, m_scanCredentialService.getCredential(siteID, new CredentialID(credentialId)), request);
        } catch (ScanCredentialServiceException e) {
            response.setStatus(HttpStatus.SERVICE_UNAVAILABLE.value());
        }
        return null;
    }

    @RequestMapping(value = "/site_configurations/{site_id}/users",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<SiteUserResource> getSiteUsers(@PathVariable("site_id") int siteId,
                                               HttpServletRequest request) {
        // The service returns a raw List, which the assembler converts together with the path's
        // site ID.
        List siteUsers = m_siteService.getSiteUsers(new SiteID(siteId));

        return m_siteUserResourceAssembler.toResource(siteUsers, siteId, request);
    }

   @RequestMapping(value = "/site_configurations/{site_id}/alerts",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public AlertResourceList getSiteAlerts(@PathVariable("site_id") int siteId,
                                               HttpServletRequest request) throws SiteRepositoryException {
        // The Pair holds two collections of alert settings; both halves are assembled into one
        // list, all of A first and then all of B.
        Pair alerts = m_siteService.getSiteAlertSettings(new SiteID(siteId));
        AlertResourceList alertResourceList =  new AlertResourceList();
        alertResourceList.addAll(m_alertResourceAssembler.toResource((Collection) alerts.getA(), siteId, request));
        alertResourceList.addAll(m_alertResourceAssembler.toResource((Collection) alerts.getB(), siteId, request));
        return alertResourceList;
    }

    @RequestMapping(value = "/site_configurations/{site_id}/alerts",
        method = RequestMethod.PUT)
    @ResponseBody
    public int updateSiteAlert(@PathVariable("site_id") int siteId,
                                           @RequestBody AlertResource alertResource)
        throws ScanConfigurationException, SiteServiceException, InvalidAddressException, BindException {
        validate(alertResource, m_alertResourceValidator, "AlertResource");
        IAlertSettings alert = m_alertResourceAssembler.toAlertSettings(alertResource);
        SiteID siteID = new SiteID(siteId);
        // A positive alert ID updates an existing alert and echoes its ID; zero or less creates a
        // new alert and returns the ID the service assigns. Example: alertID 5 updates alert 5 and
        // returns 5, while alertID 0 returns the new alert's ID.
        if (alert.getAlertID() > 0) {
            m_siteService.updateSiteAlert(siteID, alert);
            return alert.getAlertID();
        }
        else {
            return  m_siteService.createSiteAlert(siteID, alert);
        }
    }

    @ExceptionHandler(BindException.class)
    public ModelAndView handleBindException(BindException bindException,
                                            HttpServletRequest request,
                                            HttpServletResponse response,
                                            Locale locale)
        throws JsonGenerationException, JsonMappingException, IOException {

        // Handles BindException only for handlers in this controller; each failure is logged with
        // the request URL before the response is built.
        LoggerConstants.DEFAULT_LOGGER.warn("Unable to handle API request " + request.getRequestURL(), bindException);
        RequestErrorMessages requestErrorMessages = new RequestErrorMessages();

        // Errors are read as FieldError through a raw cast; binding failures such as type
        // conversion errors are skipped, so only validator rejections become messages.
        for (FieldError error : (List<FieldError>) (List) bindException.getAllErrors()) {
            if (!error.isBindingFailure()) {
                requestErrorMessages.addError(m_messageSource.getMessage(error, locale));
            }
        }

        ModelAndView mav = new ModelAndView();
        // The message list is serialized to a JSON string and handed to the responses/jsonResponse
        // view under the key response, with status 400.
        mav.addObject("response", m_objectMapper.writeValueAsString(requestErrorMessages));
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        mav.setViewName("responses/jsonResponse");
        return mav;
    }

    @RequestMapping(value = "/site_configurations/{site_id}/alerts/{alert_id}",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public AlertResource getSiteAlert(@PathVariable("site_id") int siteId,
                                      @PathVariable("alert_id") int alertId,
                                      HttpServletRequest request) throws SiteRepositoryException {
        AlertResource alertResource = null;
        Pair alerts = m_siteService.getSiteAlertSettings(new SiteID(siteId));
        // Both halves of the Pair are merged into one list so the alert is found whichever
        // collection holds it.
        List<IAlertSettings> alertSettings =
            new ArrayList<IAlertSettings>((Collection<IAlertSettings>) alerts.getA());

        alertSettings.addAll((Collection<IAlertSettings>) alerts.getB());
        for(IAlertSettings alert: alertSettings) {
            // Every entry is checked; if two share the ID, the later one wins, and no match leaves
            // the result null.
            if (alert.getAlertID() == alertId){
                alertResource = m_alertResourceAssembler.toResource(alert,siteId, request);
            }
        }

        return alertResource;
    }

    @RequestMapping(value = "/site_configurations/users",
        method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public List<SiteUserResource> getUsers(HttpServletRequest request) {
        // Mapped to a literal path, which Spring prefers over the {site_id} template, so it does
        // not collide with getSiteConfiguration.
        Collection users = m_userService.getUsersWithoutAllSiteScope();

        return m_siteUserResourceAssembler.toResource(users, request);
    }

    @ExceptionHandler(SiteServiceCodedException.class)
    public void handleSiteConfigurationResourceException(SiteServiceCodedException error,
                                                  HttpServletRequest request,
                                                  HttpServletResponse response,
                                                  Locale locale) throws Exception {
        LoggerConstants.DEFAULT_LOGGER.warn("Unable to handle API request " + request.getRequestURL(), error);
        // Only coded errors go to the shared handler; an error without a code is logged and
        // nothing more is written to the response here.
        if( error.hasErrorCode() ) {
            m_errorCodeExceptionHandler.handleException(error, request, response, locale);
        }
    }

    protected <T> void validate(T resource, Validator validator, String name) throws BindException {
        // All errors the validator finds are collected under the given object name, and a single
        // BindException carries every one of them.
        BindingResult result = new BeanPropertyBindingResult(resource, name);
        validator.validate(resource, result);
        if (result.hasErrors())
            throw new BindException(result);
    }

    protected <T> void validate(Collection<T> resources, Validator validator, String name) throws BindException {
        // Stops at the first element with errors, so later elements are neither validated nor
        // reported.
        for (T resource: resources)
            validate(resource, validator, name);
    }
}
