/*
 * Serves the unversioned /api entry point. OPTIONS reports that GET and HEAD are allowed, and GET
 * or HEAD returns the version links the discoverable-resource provider lists, ordered by rel. The
 * provider is autowired but can be replaced through the setter, which returns the controller for
 * chaining.
 */
package com.belbeno.nexpose.nsc.api.discoverability;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.resource.Links;
import com.belbeno.spring.rest.controller.RESTController;
import com.belbeno.spring.rest.resource.Discoverable;
import com.belbeno.spring.rest.resource.DiscoverableResourceProvider;

import java.util.Comparator;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Discoverable
@RestController
public class APIRootController extends RESTController
{
    @Autowired
    private DiscoverableResourceProvider<APIVersion> m_discoverableResourceProvider;

    public APIRootController setVersionedDiscoverableResourceProvider(DiscoverableResourceProvider<APIVersion> provider)
    {
        // Stores the value returned by Contracts.nonNullValue, so the check runs before the field
        // changes.
        m_discoverableResourceProvider = Contracts.nonNullValue(provider, "discoverable resource provider");
        return this;
    }

    @RequestMapping(value = "/api", method = RequestMethod.OPTIONS)
    @Discoverable("root")
    public ResponseEntity<Void> resourcesOptions()
    {
        return ResponseEntity.noContent()
                .allow(HttpMethod.GET, HttpMethod.HEAD)
                .build();
    }

    @RequestMapping(value = "/api", method = {RequestMethod.GET, RequestMethod.HEAD})
    public Links getResources()
    {
        final Links links = new Links();
        // Asks the provider for version links as seen from this controller, with V3 given as the
        // version argument. It then sorts them by rel so clients get a fixed order; links with
        // equal rel keep the order the provider gave them.
        links.add(m_discoverableResourceProvider.listVersions(APIRootController.class, APIVersion.V3)
                .getLinks()
                .stream()
                .sorted(Comparator.comparing(o -> o.getRel()))
                .collect(Collectors.toList()));
        return links;
    }
}
