/*
 * Serves the REST endpoints for scans. OPTIONS handlers advertise the allowed methods, GET and
 * HEAD return scans and statistics, PATCH hands a status change to ScanService, and POST queues a
 * scan for a site. Every scan or site lookup goes through the inherited resourceMustExist before
 * any other work is done. Each resource gets a self link built by invoking this controller's own
 * getScan or getStatistics through linkThat, so the link paths follow the request mappings
 * declared here.
 */
package com.belbeno.nexpose.nsc.api.scan;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class ScanResourceController extends URLVersionedController<APIVersion> {


    /**
     * Turns a page of BaseScan into PagedResources, using the factory and a per-scan self-link
     * lambda; getScans and startScan both use it.
     */
    @Autowired
    private RESTPagedResourcesAssembler<BaseScan> m_pagedScanAssembler;

    @Autowired
    private ScanResourceFactory m_scanResourceFactory;

    @Autowired
    private ScanService m_scanService;

    @Autowired
    private SiteService m_siteService;

    /**
     * Only the link builder factory arrives through the constructor, and it goes to the
     * URLVersionedController base. The other dependencies are field-injected after construction,
     * so they are still null inside this constructor.
     */
    @Autowired
    public ScanResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory) {
        super(linkBuilderFactory);
    }


    @Discoverable(value = "Scans")
    @RequestMapping(value = {"/scans"}, method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> scans() {
        // Answers 204 No Content with an Allow header of OPTIONS, GET and HEAD, plus a Supports
        // header listing view, paging and sorting for the collection.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD).header("Supports", SupportsHeader.features(SupportsFeatures.VIEW, SupportsFeatures.PAGE, SupportsFeatures.SORT)).build();
    }


    @Discoverable(value = "Scan")
    @RequestMapping(value = {"/scans/{id}"}, method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getScanOptions(@PathVariable("id") ScanID scanID) {
        // Gives the same Allow list as the collection, but the Supports header lists only VIEW.
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD).header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
    }


    @Discoverable(value = "Scan Statistics")
    @RequestMapping(value = "/scans/{id}/statistics", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ResponseEntity<Void> getStatisticsOptions(@PathVariable("id") ScanID scanID) {
        return ResponseEntity.noContent().allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD).header("Supports", SupportsHeader.features(SupportsFeatures.VIEW)).build();
    }


    @RequestMapping(value = {"/scans"}, method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<ScanResource> getScans(@PageableDefault Pageable pageable) {
        // The lambda gives each scan on the page a self link that points at getScan with that
        // scan's ID.
        return m_pagedScanAssembler.toResource(m_scanService.getAllScans(pageable), m_scanResourceFactory,
                scan -> self(linkThat(invokes(ScanResourceController.class).getScan(scan.getID()))));
    }


    @RequestMapping(value = "/scans/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ScanResource getScan(@PathVariable("id") ScanID scanID) {
        // The service result is checked by resourceMustExist first, and its return value is what
        // the factory wraps.
        return m_scanResourceFactory.newInstance(resourceMustExist(scanID, m_scanService.getScan(scanID)),
                scan -> self(linkThat(invokes(ScanResourceController.class).getScan(scan.getID()))));
    }


    @RequestMapping(value = "/scans/{id}/statistics", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ScanStatisticsResource getStatistics(@PathVariable("id") ScanID scanID) {
        // The scan is fetched only for the existence check. The statistics are then loaded by the
        // same ID in a separate service call, and the self link points back to this method.
        resourceMustExist(scanID, m_scanService.getScan(scanID));
        ScanStatisticsResource resource = new ScanStatisticsResource(m_scanService.getScanStatistics(scanID));
        resource.add(self(linkThat(invokes(ScanResourceController.class).getStatistics(scanID))));
        return resource;
    }


    @RequestMapping(value={"/scans/{id}"}, method={RequestMethod.PATCH})
    @Supported(from =APIVersion.EXPERIMENTAL)
    public ResponseEntity<String> patchScanStatus(@RequestBody ScanStatusResource statusResource, @PathVariable("id") ScanID scanID) {
        resourceMustExist(scanID, m_scanService.getScan(scanID));
        HttpStatus status;
        String s;
        // A true result from update becomes 200 OK with a queued message, and false becomes 400
        // Bad Request. Both send a plain string body with empty headers.
        boolean requestStatus = m_scanService.update(scanID, statusResource.getScanStatus());
        if (requestStatus) {
            status = HttpStatus.OK;
            s = "Patch request queued successfully";
        } else {
            status = HttpStatus.BAD_REQUEST;
            s = "Patch request unsuccessful";
        }
        return new ResponseEntity<>(s, new HttpHeaders(), status);
    }


    @RequestMapping(value = "/scans/{site_id}", method = RequestMethod.POST)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PagedResources<ScanResource> startScan(@PathVariable("site_id") SiteID siteID, @PageableDefault Pageable pageable) throws ScanServiceException {
        // The site must pass the existence check before queueScan runs; a ScanServiceException
        // from queueing propagates out of this method.
        resourceMustExist(siteID, m_siteService.getSite(siteID));
        m_scanService.queueScan(siteID);
        // The response is the requested page of all scans, not only the newly queued one, built
        // the same way as in getScans.
        return m_pagedScanAssembler.toResource(m_scanService.getAllScans(pageable), m_scanResourceFactory,
                scan -> self(linkThat(invokes(ScanResourceController.class).getScan(scan.getID()))));
    }

}
