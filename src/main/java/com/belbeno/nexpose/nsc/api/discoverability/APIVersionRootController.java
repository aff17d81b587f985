/*
 * Serves the root of each versioned API from V3 on. The OPTIONS handlers advertise GET and HEAD,
 * the root GET lists discoverable resource links, and the documentation GET returns a static HTML
 * page chosen by the version in the request URL. The version comes from the URL version processor,
 * and the page is loaded from the classpath through the resource loader.
 */
package com.belbeno.nexpose.nsc.api.discoverability;

import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.Links;
import com.belbeno.spring.hateoas.version.link.url.URLVersionRequestProcessor;
import com.belbeno.spring.rest.controller.RESTController;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.DiscoverableResourceProvider;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class APIVersionRootController extends RESTController
{
    @Autowired
    private ResourceLoader m_resourceLoader;
    @Autowired
    private DiscoverableResourceProvider<APIVersion> m_discoverableResourceProvider;
    @Autowired
    private URLVersionRequestProcessor<APIVersion> m_versionRequestProcessor;

    @RequestMapping(value = "", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Version Root")
    public ResponseEntity<Void> resourcesOptions()
    {
        return ResponseEntity.noContent()
                .allow(HttpMethod.GET, HttpMethod.HEAD)
                .build();
    }

    @RequestMapping(value = "", method = {RequestMethod.GET, RequestMethod.HEAD})
    @Supported(from = APIVersion.V3)
    public Links getResources(final HttpServletRequest request)
    {
        // Lists the resource links registered under APIRootController.class.
        return m_discoverableResourceProvider.listResources(APIRootController.class);
    }

    @RequestMapping(value = "/documentation", method = RequestMethod.OPTIONS)
    @Supported(from = APIVersion.V3)
    @Discoverable("Documentation")
    public ResponseEntity<Void> documentationOptions()
    {
        return ResponseEntity.noContent()
                .allow(HttpMethod.GET, HttpMethod.HEAD)
                .build();
    }

    @RequestMapping(value = "/documentation", method = {RequestMethod.GET, RequestMethod.HEAD}, produces = "text/html")
    @Supported(from = APIVersion.V3)
    public Resource getDocumentation(final HttpServletRequest request)
    {
        // The servlet request is wrapped in Spring's ServletServerHttpRequest adapter so the URL
        // version processor can read it.
        APIVersion version = m_versionRequestProcessor.getVersion(new ServletServerHttpRequest(request));
        // The path is built from the version's string form; a version rendering as V3 gives
        // classpath:/docs/api/V3/api.html. Spring's getResource returns a handle without checking
        // that the file exists.
        return m_resourceLoader.getResource("classpath:/docs/api/" + version + "/api.html");
    }
}
