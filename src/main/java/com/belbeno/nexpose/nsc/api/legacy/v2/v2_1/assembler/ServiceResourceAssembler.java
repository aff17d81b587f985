/*
 * Maps asset Endpoint objects to ServiceResource objects that carry the port, protocol name and
 * service name, either one at a time or as a collection.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import com.belbeno.model.asset.Endpoint;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ServiceResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class ServiceResourceAssembler {

    public ServiceResource toResource(Endpoint p_endpoint) {
        ServiceResource resource = new ServiceResource();
        resource.setPort(p_endpoint.getPort());
        // The protocol is written as its toString form.
        resource.setProtocol(p_endpoint.getProtocol().toString());
        resource.setName(p_endpoint.getServiceName());
        return resource;
    }

    public Collection<ServiceResource> toResources(Collection<Endpoint> p_endpoints) {
        // A null collection yields an empty immutable list, while any other input gives a new list
        // in the same order.
        if (p_endpoints == null) return Collections.emptyList();
        ArrayList<ServiceResource> serviceResources = new ArrayList<>();
        for (Endpoint endpoint: p_endpoints) {
            serviceResources.add(toResource(endpoint));
        }
        return serviceResources;
    }

}
