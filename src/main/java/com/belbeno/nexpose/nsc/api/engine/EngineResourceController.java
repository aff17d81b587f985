/*
 * Handles the engines endpoints from V3 on: listing all engines, fetching one by ID, and paging
 * through the scans run on an engine. Each path also has an OPTIONS handler that reports allowed
 * methods and supported query features. Engines come from EngineService and become EngineResource
 * objects through EngineResourceFactory. Scans come from ScanService and become ScanResource
 * objects through ScanResourceFactory, and the assemblers wrap both in collections or pages. Each
 * engine or scan gets a self link pointing back at getEngine or at ScanResourceController.getScan.
 */
package com.belbeno.nexpose.nsc.api.engine;

import com.belbeno.nex.nsc.engine.Engine;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.engine.EngineService;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.scan.ScanResource;
import com.belbeno.nexpose.nsc.api.scan.ScanResourceController;
import com.belbeno.nexpose.nsc.api.scan.ScanResourceFactory;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;
import com.belbeno.spring.rest.header.SupportsFeatures;
import com.belbeno.spring.rest.header.SupportsHeader;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.assembler.RESTPagedResourcesAssembler;
import com.belbeno.spring.rest.resource.assembler.RESTResourcesAssembler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.data.web.PageableDefault;
import org.springframework.hateoas.PagedResources;
import org.springframework.hateoas.Resources;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Provides read access to the engine resources present in the Nexpose instance
 */
@PublicAPI
public class EngineResourceController extends URLVersionedController<APIVersion>
{
    @Autowired
    private EngineService m_engineService;
    @Autowired
    private ScanService m_scanService;

    @Autowired
    private EngineResourceFactory m_engineResourceFactory;
    @Autowired
    private RESTResourcesAssembler<Engine> m_assembler;

    /**
     * Kept separate from m_assembler because scans are returned as PagedResources while engines
     * come back as a plain collection.
     */
    @Autowired
    private RESTPagedResourcesAssembler<BaseScan> m_scanAssembler;
    @Autowired
    private ScanResourceFactory m_scanResourceFactory;

    @Autowired
    public EngineResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(linkBuilderFactory);
    }

    @RequestMapping(value = "/engines", method = RequestMethod.OPTIONS)
    @Discoverable("Engine")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getEngineOptions()
    {
        // Replies 204 No Content with an Allow header and a Supports header naming paging and
        // sorting.
        return ResponseEntity.noContent()
                .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
                                .header("Supports",
                                                SupportsHeader.features(SupportsFeatures.PAGE,
                                                                                SupportsFeatures.SORT))
                .build();
    }

    @RequestMapping(value = "/engines", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Resources<EngineResource> getEngines()
    {
        // Wraps every engine from the service, each with a self link to getEngine. The link's ID
        // is rebuilt from the engine's own ID: its inner value is cast to Integer, so a
        // non-Integer value raises ClassCastException, and the scope is always
        // MultiTenancyScope.SILO. An engine with inner ID 7 links to getEngine(new EngineID(SILO,
        // 7)).
        return m_assembler.toResource(m_engineService.getEngines(), m_engineResourceFactory, engine -> self(
                        linkThat(invokes(EngineResourceController.class).getEngine(new EngineID(MultiTenancyScope.SILO,
                                        ((Integer) ((Engine) engine).getID().getID()).intValue())))));
    }

    @RequestMapping(value = "/engines/{id}", method = RequestMethod.OPTIONS)
    @Discoverable("Engine")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getEnginesOptions(@PathVariable(value = "id") EngineID engineID)
    {
        return ResponseEntity.noContent()
                .allow(HttpMethod.OPTIONS, HttpMethod.HEAD, HttpMethod.GET)
                .header("Supports",
                        SupportsHeader.features(SupportsFeatures.PAGE,
                                                SupportsFeatures.SORT))
                .build();
    }

    @RequestMapping(value = "/engines/{id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public EngineResource getEngine(@PathVariable(value = "id") EngineID engineID)
    {
        // The lookup result passes through resourceMustExist together with the requested ID before
        // the factory wraps it; the self link is built the same way as in getEngines.
        return m_engineResourceFactory.newInstance(resourceMustExist(engineID, m_engineService.getEngine(engineID)), engine -> self(
                linkThat(invokes(EngineResourceController.class).getEngine(new EngineID(MultiTenancyScope.SILO,
                                ((Integer) ((Engine) engine).getID().getID()).intValue())))));
    }

    @RequestMapping(value = "/engines/{id}/scans", method = RequestMethod.OPTIONS)
    @Discoverable("Scans")
    @Supported(from = APIVersion.V3)
    public ResponseEntity<Void> getScansOptions(@PathVariable(value = "id") EngineID engineID)
    {
        // Unlike the engine paths, the scans path also advertises view selection alongside paging
        // and sorting.
        return ResponseEntity.noContent()
                .allow(HttpMethod.OPTIONS, HttpMethod.GET, HttpMethod.HEAD)
                .header("Supports",
                        SupportsHeader.features(SupportsFeatures.VIEW,
                                SupportsFeatures.PAGE,
                                SupportsFeatures.SORT))
                .build();
    }

    @RequestMapping(value = "/engines/{id}/scans", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public PagedResources<ScanResource> getScans(@PathVariable(value = "id") EngineID engineID, @PageableDefault Pageable pageable)
    {
        // The service returns the page of scans for this engine that the pageable asks for. When
        // the request carries no paging parameters, @PageableDefault supplies Spring Data's
        // default of page 0 with size 10. Each scan links to its own
        // ScanResourceController.getScan endpoint.
        return m_scanAssembler.toResource(m_scanService.getAllScansForEngineID(engineID, pageable), m_scanResourceFactory,
                                          scan -> self(linkThat(invokes(ScanResourceController.class).getScan(((BaseScan) scan).getID()))));
    }
}
