/*
 * Exposes silo profile management under /silo_profiles: listing, creating, reading, updating and
 * deleting profiles. It also serves read-only catalogues of the license modules, report templates,
 * scan templates, restricted report sections, report formats and scan engines that a profile may
 * reference. Writes convert the body into a SiloProfile through the assembler, hand it to the
 * service, then answer with a location built from the getSiloProfile mapping. Reads pass service
 * results back through the assembler or return them as they are. Any SiloProfileServiceException
 * from an endpoint is routed to the silo profile error handler, which writes the response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloProfileLicenseModule;
import com.belbeno.nex.nsc.silo.SiloProfileReportTemplate;
import com.belbeno.nex.nsc.silo.SiloProfileRestrictedReportSection;
import com.belbeno.nex.nsc.silo.SiloProfileScanEngine;
import com.belbeno.nex.nsc.silo.SiloProfileScanTemplate;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.SiloProfileResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResourceFactory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiloProfileResource;
import com.belbeno.nexpose.nsc.controller.SiloProfileErrorHandler;
import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.nexpose.tenant.SiloProfileService;
import com.belbeno.nexpose.tenant.SiloProfileServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.data.domain.PageRequest;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Spring controller for managing Silo Profiles.
 */
@ApiEndpointController
public class SiloProfileResourceController extends Api20Controller {
    /**
     * These are assigned only by the setters below. Each setter throws NullPointerException on
     * null before assigning, and every endpoint assumes its field was set beforehand.
     */
    private SiloProfileService m_siloProfileService;
    private SiloProfileResourceAssembler m_siloProfileResourceAssembler;
    private SiloProfileErrorHandler m_siloProfileErrorHandler;

    //<------------------------------------------------------------------------------------------------->
    //                                  Public Spring API
    //<------------------------------------------------------------------------------------------------->

    /**
     * Setter method for silo profile service.
     *
     * @param siloProfileService silo profile service.
     */
    public void setSiloProfileService(final SiloProfileService siloProfileService) {
        m_siloProfileService = Objects.requireNonNull(siloProfileService,
                "The silo profile service parameter cannot be null");
    }

    /**
     * Setter method for error handler for silo profile operation.
     *
     * @param siloProfileErrorHandler silo profile error handler.
     */
    public void setSiloProfileErrorHandler(final SiloProfileErrorHandler siloProfileErrorHandler) {
        m_siloProfileErrorHandler = Objects.requireNonNull(siloProfileErrorHandler,
                "The silo profile error handler parameter cannot be null");
    }

    /**
     * Setter method for silo profile resource assembler.
     *
     * @param siloProfileResourceAssembler silo profile resource assembler.
     */
    public void setSiloProfileResourceAssembler(final SiloProfileResourceAssembler
                                                        siloProfileResourceAssembler) {

        m_siloProfileResourceAssembler = Objects.requireNonNull(siloProfileResourceAssembler,
                "The silo profile resource assembler parameter cannot be null");
    }

    /**
     * Endpoint for Listing silo profiles.
     *
     * @param page    page.
     * @param perPage number of item per page.
     * @return profile resource.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles")
    @ResponseBody
    public PageResource<SiloProfileResource> listSiloProfiles(@RequestParam(value = "page", required = false, defaultValue = "1") final int page,
                                                              @RequestParam(value = "per_page", required = false, defaultValue = "500") final int perPage,
                                                              final HttpServletRequest request) throws SiloProfileServiceException {

        // Every profile is fetched at once, then the assembler converts them one by one in the
        // order the service returns them.
        final Collection<SiloProfile> siloProfiles = m_siloProfileService.getSiloProfiles();

        final List<SiloProfileResource> fullList = new ArrayList<>();
        for (final SiloProfile siloProfile : siloProfiles) {
            final SiloProfileResource siloProfileResource = m_siloProfileResourceAssembler.toResource(siloProfile);
            fullList.add(siloProfileResource);
        }

        // All profiles go out as one page. PageRequest(0, Integer.MAX_VALUE) covers everything
        // from the start and the total equals the list size, so 4 profiles produce a single page
        // of 4 with a total of 4.
        return PageResourceFactory.createPageResource(LinkBuilder.buildRequestedURL(request),
                new PageRequest(0, Integer.MAX_VALUE), fullList.size(), fullList);
    }

    /**
     * Endpoint to retrieve the collection of all the license modules from Nexpose.
     *
     * @return all license modules currently available in Nexpose
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/license_modules")
    @ResponseBody
    public Collection<SiloProfileLicenseModule> getAllLicenseModules()
            throws SiloProfileServiceException {
        // This and the catalogue endpoints that follow log a debug line and return the service's
        // collection directly, without an assembler. The service's element types are serialised as
        // they stand.
        LoggerConstants.DEFAULT_LOGGER.debug("Listing silo profiles license modules. ");
        return m_siloProfileService.getAllLicenseModules();
    }

    /**
     * Endpoint to retrieve the collection of all silo accessible report templates.
     *
     * @return all report templates available for customers to use.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/report_templates")
    @ResponseBody
    public Collection<SiloProfileReportTemplate> getAllReportTemplates() throws SiloProfileServiceException {
        LoggerConstants.DEFAULT_LOGGER.debug("Listing silo profiles report templates.");
        return m_siloProfileService.getAllReportTemplates();
    }

    /**
     * Endpoint to retrieve the collection of all silo accessible scan templates.
     *
     * @return all scan templates available for customers to use.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/scan_templates")
    @ResponseBody
    public Collection<SiloProfileScanTemplate> getAllScanTemplates() throws SiloProfileServiceException {
        LoggerConstants.DEFAULT_LOGGER.debug("Listing silo profiles scan templates.");
        return m_siloProfileService.getAllScanTemplates();
    }

    /**
     * Endpoint to retrieve the collection of all silo accessible restricted report sections.
     *
     * @return collection of all the report template sections that are accessible
     * for customers to use in creating custom report templates.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/restricted_report_sections")
    @ResponseBody
    public Collection<SiloProfileRestrictedReportSection> getAllRestrictedReportSections() throws SiloProfileServiceException {
        LoggerConstants.DEFAULT_LOGGER.debug("Listing silo profiles restricted report sections.");
        return m_siloProfileService.getAllRestrictedReportSections();
    }

    /**
     * Endpoint to retrieve the collection of all valid report formats that can be used in the silo profile.
     *
     * @return report formats that are allowed in silo profiles.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/restricted_report_formats")
    @ResponseBody
    public Collection<ReportFormat> getAllRestrictedReportFormats() throws SiloProfileServiceException {
        LoggerConstants.DEFAULT_LOGGER.debug("Listing silo profiles restricted report formats.");
        // Unlike its neighbours, this list comes from ReportFormat itself, asked for the formats
        // of the TEMPLATED_BY_SECTION template type; the silo profile service is not involved.
        return ReportFormat.getReportFormats(ReportFormat.ReportFormatTemplateType.TEMPLATED_BY_SECTION);
    }

    /**
     * Endpoint to retrieve the collection of all scan engine names.
     *
     * @return all scan engine names available for customers to use.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/scan_engines")
    @ResponseBody
    public Collection<SiloProfileScanEngine> getAllScanEngines(final HttpServletRequest request) throws SiloProfileServiceException {
        LoggerConstants.DEFAULT_LOGGER.debug("Listing silo profiles scan engines.");
        return m_siloProfileService.getAllScanEngines();
    }

    /**
     * Endpoint for creating silo profile.
     *
     * @param siloProfileResource silo profile to be created.
     * @param request             web request servlet.
     * @return location of created silo profile.
     *
     * @throws SiloProfileServiceException thrown if creation failed due to business logic.
     */
    @RequestMapping(method = RequestMethod.POST, value = "/silo_profiles")
    @ResponseStatus(HttpStatus.CREATED)
    @ResponseBody
    public String createSiloProfile(@RequestBody final SiloProfileResource siloProfileResource,
                                  final HttpServletRequest request) throws SiloProfileServiceException {
        // Logging happens before conversion, so the name is recorded even if conversion or
        // creation then fails.
        LoggerConstants.DEFAULT_LOGGER.debug("Saving silo profile with name: " + siloProfileResource.getName());

        // The assembler maps the resource to a SiloProfile. A SiloProfileServiceException from
        // creation ends the method before any location is built and goes to the exception handler.
        final SiloProfile siloProfile = m_siloProfileResourceAssembler.toSiloProfile(siloProfileResource);

        m_siloProfileService.createSiloProfile(siloProfile);

        final Map<String, Object> variables = new HashMap<>(1);
        // The silo_profile_id in the location comes from the ID in the request body, not from
        // anything the service returns.
        variables.put("silo_profile_id", siloProfileResource.getSiloProfileID());

        return LinkBuilder.buildURL(getClass(), "getSiloProfile", variables, request);
    }

    /**
     * Endpoint to get the list of silo profiles ids.
     *
     * @return list of ids.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/ids")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public Collection<String> createSiloProfile() throws SiloProfileServiceException {
        LoggerConstants.DEFAULT_LOGGER.debug("Retrieving a list of silo profile ids.");
        // The service's profile IDs are returned as strings. Because /silo_profiles/ids is a
        // literal path, Spring matches it ahead of the /silo_profiles/{silo_profile_id} template.
        return m_siloProfileService.getSiloProfileIds();
    }

    /**
     * Endpoint for getting a silo profile resource.
     *
     * @param siloProfileId a single silo profile id.
     * @param request servlet request.
     * @return a target silo profile.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/silo_profiles/{silo_profile_id}")
    @ResponseBody
    public SiloProfileResource getSiloProfile(@PathVariable("silo_profile_id") final String siloProfileId,
                                            final HttpServletRequest request) throws SiloProfileServiceException {

        // The path text is wrapped in a SiloProfileID, and the profile the service returns is
        // passed straight to the assembler. Literal paths such as /silo_profiles/ids or
        // /silo_profiles/scan_engines are more specific than this template, so they never arrive
        // here as an ID.
        final SiloProfile siloProfile = m_siloProfileService.getSiloProfile(new SiloProfileID(siloProfileId));
        return m_siloProfileResourceAssembler.toResource(siloProfile);
    }

    /**
     * Endpoint for updating silo.
     *
     * @param siloProfile silo to be updated.
     * @param request             web request servlet.
     * @return location of updated silo profile.
     */
    @RequestMapping(method = RequestMethod.PUT, value = "/silo_profiles/")
    @ResponseStatus(HttpStatus.OK)
    @ResponseBody
    public String updateSiloProfile(@RequestBody final SiloProfileResource siloProfile,
                                    final HttpServletRequest request) throws SiloProfileServiceException {
        // The flow matches creation: log, convert, hand to the service, then build the location.
        // Because the PUT targets the collection path, the profile to update is identified only by
        // the ID in the body.
        LoggerConstants.DEFAULT_LOGGER.debug("Updating silo: " + siloProfile.getSiloProfileID());

        final SiloProfile siloProfileObject = m_siloProfileResourceAssembler.toSiloProfile(siloProfile);

        m_siloProfileService.updateSiloProfile(siloProfileObject);

        final Map<String, Object> variables = new HashMap<>(1);
        variables.put("silo_profile_id", siloProfile.getSiloProfileID());

        return LinkBuilder.buildURL(getClass(), "getSiloProfile", variables, request);
    }

    /**
     * The endpoint for deleting a silo profile.
     *
     * @param siloProfileId silo profile id.
     * @throws SiloProfileServiceException thrown when business logic validation failed.
     */
    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(method = RequestMethod.DELETE, value = "/silo_profiles/{silo_profile_id}")
    public void deleteSiloProfile(@PathVariable("silo_profile_id") final String siloProfileId,
                                  HttpServletRequest request, HttpServletResponse response) throws SiloProfileServiceException {
        // Nothing is returned. The 200 status from the annotation is sent when the service call
        // completes, while a SiloProfileServiceException goes to the handler below instead.
        m_siloProfileService.deleteSiloProfile(new SiloProfileID(siloProfileId));
    }

    /**
     * The handler for exceptions thrown in this controller class.
     *
     * @param exception silo profile service exception.
     * @param request   http request.
     * @param response  http response.
     * @param locale    locale of the http request.
     * @throws IOException thrown by the http response.
     */
    @ExceptionHandler(value = SiloProfileServiceException.class)
    public void handleTagServiceException(final SiloProfileServiceException exception,
                                          final HttpServletRequest request,
                                          final HttpServletResponse response,
                                          final Locale locale) throws IOException {
        // This handler catches SiloProfileServiceException from every endpoint in this controller.
        // It returns void and takes the servlet response, so the error handler writes the status
        // and body using the request locale.
        m_siloProfileErrorHandler.handle(exception, request, response, locale);
    }
}
