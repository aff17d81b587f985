package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.lang.Pair;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.api.legacy.v2.APIRequestException;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.APIEnums;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.SiteResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.SummaryResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResourceFactory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiteConfigurationResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiteResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.SiteSummaryResource;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scheduler.SchedulerService;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.SiteSummary;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * REST endpoints under /sites for the paged site list and per-site summaries.
 */
@ApiEndpointController
public class SiteResourceController extends Api20Controller
{
    private ScanService m_scanService;
    private SiteService m_siteService;
    private SiteResourceAssembler m_siteResourceAssembler;
    private SummaryResourceAssembler m_summaryResourceAssembler;

    private SchedulerService m_schedulerService;

    /**
     * Sets the site service.
     *
     * @param siteService a site service to set
     */
    public void setSiteService(final SiteService siteService)
    {
        // Each setter that uses requireNonNull throws a NullPointerException on a null dependency
        // at wiring time.
        m_siteService = Objects.requireNonNull(siteService, "The site service parameter cannot be null");
    }

    public void setScanService(ScanService scanService) {
        m_scanService = Objects.requireNonNull(scanService, "The scan service parameter cannot be null");
    }

    /**
     * Sets the site resource assembler.
     *
     * @param siteResourceAssembler a site resource assembler to set
     */
    public void setSiteResourceAssembler(final SiteResourceAssembler siteResourceAssembler)
    {
        m_siteResourceAssembler = Objects.requireNonNull(siteResourceAssembler,
                                                         "The site resource assembler parameter cannot be null");

    }

    /**
     * Sets the summary resource assembler.
     *
     * @param summaryResourceAssembler the summary resource assembler to set
     */
    public void setSummaryResourceAssembler(final SummaryResourceAssembler summaryResourceAssembler)
    {
        m_summaryResourceAssembler = Objects.requireNonNull(summaryResourceAssembler,
                                                            "The summary resource assembler parameter cannot be null");
    }

    public void setSchedulerService(SchedulerService m_schedulerService) {
        this.m_schedulerService = m_schedulerService;
    }

    /**
     * Retrieves a page of sites and builds links to the relevant resources. This is the HTTP GET version, and HEAD
     * is also supported.
     *
     * @param page     the page to return, dictated by the "page" query parameter, defaulting to "1"
     * @param requestedResources    the number of entries requested per page, defaulting to "500"
     * @param expand   an optional expansion of each site, such as its summary
     * @param request  an {@link HttpServletRequest} object obtained through dependency injection, this represents
     *                 the request made by the client to invoke this method.
     * @return A {@link PageResource} for type {@link SiteResource}
     */
    @RequestMapping(value = "/sites", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody PageResource<SiteResource> sites(
            @RequestParam(value = "page", required = false, defaultValue = "1") final int page,
            @RequestParam(value = "per_page", required = false, defaultValue = "500") final int requestedResources,
            @RequestParam(value = "expand", required = false) final String expand, final HttpServletRequest request)
            throws SiteServiceException, SQLException
    {
        final Pageable pageable = constructPageRequest(page, requestedResources);
        // The service returns a pair. A is the total number of sites across all pages, and B holds
        // only the sites of the requested page.
        final Pair<Integer, Collection<Site>> sites = m_siteService.getSites(pageable);
        final List<SiteResource> siteResources = new ArrayList<>();
        //Map each Site to a SiteResource
        for (final Site site : sites.getB()) {
            final SiteResource siteResource = m_siteResourceAssembler.toResource(site, request);
            // The next scan date is only set for sites that have a last scan with a stored scan
            // config. Otherwise it stays unset on the resource.
            if (site.getLastScanID() != null) {
                // The last scan's ID object is cast to Long, so any other type raises a
                // ClassCastException here.
                ScanID lastScanId = new ScanID((Long)site.getLastScanID().getID());
                ScanConfig scanConfig = m_scanService.getScanConfig(lastScanId);
                if (scanConfig != null) { // There should be a scan config because there exists a scan but just to be safe we check
                    // The next run time is looked up by the silo of the last scan's config
                    // together with the site ID.
                    siteResource.setNextScanDate(m_schedulerService.getNextRuntime(scanConfig.getID().getSiloID(), site.getID()));
                }
            }
            // Null, empty or whitespace-only expand values skip expansion entirely. Any other
            // value must name a SiteExpandTypes constant, or the request fails with an
            // APIRequestException naming the "expand" parameter.
            if (StringUtils.isNotBlank(expand))
            {
                if (!APIEnums.isInEnum(expand, ApiControllerConstants.SiteExpandTypes.class))
                {
                    throw new APIRequestException("The expand parameter value is not acceptable.",
                                                  APIRequestException.ErrorCode.INVALID_VALUE, "expand");
                }
                final ApiControllerConstants.SiteExpandTypes type =
                        APIEnums.getEnum(expand, ApiControllerConstants.SiteExpandTypes.class);
                final SiteSummary summary;
                switch (type)
                {
                    case SUMMARY:
                        // The expanded summary is fetched from the site service, as the
                        // /sites/{site_id}/summary endpoint does.
                        summary = m_siteService.getSiteSummary(site.getID());
                        siteResource.setSummary(m_summaryResourceAssembler.toResource(site, summary, request));
                        break;
                    // Each SiteExpandTypes constant needs its own case here. A constant without a
                    // case makes every request that expands by it fail with an
                    // UnsupportedOperationException.
                    default:
                        throw new UnsupportedOperationException();
                }
            }
            siteResources.add(siteResource);
        }

        // The total comes from the service count, not from the size of this page.
        // Integer.toUnsignedLong reads the int as unsigned, so 500 stays 500 while a count of -1
        // would become 4294967295.
        return PageResourceFactory.createPageResource(LinkBuilder.buildRequestedURL(request), pageable,
                                                      Integer.toUnsignedLong(sites.getA()), siteResources);
    }

    /**
     * Maps the requested {@link Site} resource, and embeds links to related assets.
     *
     * @param siteId  the identifier of the {@link Site} being requested
     * @return A {@link SiteResource} representing the {@link Site} requested
     */
    @RequestMapping(value = "/sites/{site_id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody SiteResource site(@PathVariable("site_id") final Integer siteId)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Retrieves the summary of the site specified by the request.
     *
     * @param siteId  the identifier of the site summary to be retrieved
     * @param request  an {@link HttpServletRequest} object obtained through dependency injection, this represents
     *                 the request made by the client to invoke this method.
     * @return A {@link SiteSummaryResource} with data for the site specified within the request
     */
    @RequestMapping(value = "/sites/{site_id}/summary", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody SiteSummaryResource siteSummary(@PathVariable("site_id") final Integer siteId,
                                                         final HttpServletRequest request)
    {
        // The site and its summary are fetched in two separate calls with the same ID.
        final SiteID id = new SiteID(siteId);
        final Site site = m_siteService.getSite(id);
        final SiteSummary siteSummary = m_siteService.getSiteSummary(id);
        return m_summaryResourceAssembler.toResource(site, siteSummary, request);
    }

    /**
     * Retrieves the configuration of the site requested.
     *
     * @param siteId  the identifier of the site whose configuration is to be retrieved
     * @return A {@link SiteConfigurationResource} representing the configuration of the requested site.
     */
    @RequestMapping(value = "/sites/{site_id}/configuration", method = {RequestMethod.GET, RequestMethod.HEAD})
    public @ResponseBody SiteConfigurationResource siteConfiguration(@PathVariable("site_id") final Integer siteId)
    {
        throw new UnsupportedOperationException();
    }
}
