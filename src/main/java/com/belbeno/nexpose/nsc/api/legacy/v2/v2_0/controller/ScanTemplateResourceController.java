/*
 * Serves the paged list of scan templates at /scan_templates. The page and per_page query values
 * become a Pageable, and the scan template service returns a total count paired with the templates
 * for that window. Each template is then turned into a resource by the assembler before the page
 * is wrapped with the requested URL. The service and the assembler are supplied through
 * null-checking setters and must both be set before a request arrives.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import com.belbeno.lang.Pair;
import com.belbeno.nexpose.nsc.api.legacy.v2.LinkBuilder;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.ScanTemplateResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.PageResourceFactory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.ScanTemplateResource;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.scan.config.BaseScanTemplate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller for scan templates.
 */
@ApiEndpointController
public class ScanTemplateResourceController extends Api20Controller {

    /**
     * Both fields are set only through their setters. Each setter throws NullPointerException on
     * null before assigning, so the field keeps its earlier value.
     */
    private ScanTemplateService m_scanTemplateService;
    private ScanTemplateResourceAssembler m_scanTemplateResourceAssembler;

    /**
     * Setter method of the scan template service.
     * @param scanTemplateService reference to scan template service instance.
     */
    public void setScanTemplateService(final ScanTemplateService scanTemplateService) {
        m_scanTemplateService = Objects.requireNonNull(scanTemplateService,
                "The scan template service parameter cannot be null");
    }

    /**
     * Setter method for scan template resource assembler.
     * @param scanTemplateResourceAssembler scan template resource assembler.
     */
    public void setScanTemplateResourceAssembler(final ScanTemplateResourceAssembler scanTemplateResourceAssembler) {
        m_scanTemplateResourceAssembler = Objects.requireNonNull(scanTemplateResourceAssembler, "The" +
                " scan template resource assembler parameter cannot be null");
    }

    /**
     * Endpoint for listing scan templates.
     * @param page page index.
     * @param perPage number of items per page.
     * @param request servlet request.
     * @return JSON object representing scan templates.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/scan_templates")
    @ResponseBody
    public PageResource<ScanTemplateResource> scanTemplates(@RequestParam(value = "page", required = false, defaultValue = "1") final int page,
                                                            @RequestParam(value = "per_page", required = false, defaultValue = "500") final int perPage,
                                                            final HttpServletRequest request) {

        // The window comes from the inherited constructPageRequest. The same Pageable goes both to
        // the service and to the page factory, so the page metadata matches the slice the service
        // returned.
        final Pageable pageRequest = constructPageRequest(page, perPage);

        // The Pair's A is used as the overall total and B as the templates to show on this page.
        final Pair<Integer,Collection<BaseScanTemplate>> scanTemplatesSearchResult =
                m_scanTemplateService.getAvailableScanTemplates(pageRequest);

        final List<ScanTemplateResource> scanTemplateResources = new ArrayList<>();

        for (final BaseScanTemplate template : scanTemplatesSearchResult.getB()) {
            // The servlet request is passed to the assembler along with each template.
            scanTemplateResources.add(m_scanTemplateResourceAssembler.toResource(template, request));
        }

        // Integer.toUnsignedLong widens the int total to a long, reading its bits as unsigned: 42
        // stays 42, while -1 would become 4294967295.
        return PageResourceFactory.createPageResource(LinkBuilder.buildRequestedURL(request),
                pageRequest, Integer.toUnsignedLong(scanTemplatesSearchResult.getA()), scanTemplateResources);
    }

    /**
     * Endpoint for getting scan template by id.
     * @param scanTemplateId scan template id.
     * @return scan template resource object.
     */
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.HEAD}, value = "/scan_templates/{scan_template_id}")
    @ResponseBody
    public ScanTemplateResource scanTemplate(@PathVariable("scan_template_id") final Integer scanTemplateId) {
        throw new UnsupportedOperationException();
    }

}
