/*
 * Routes GET and HEAD requests for /discovery/{discovery_id} to getConfig. That method binds the
 * path segment to a long and then throws UnsupportedOperationException for every id, so no
 * DiscoveryConfigurationResource is ever returned.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.controller;

import com.belbeno.nexpose.nsc.api.legacy.v2.BaseAPIController;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.DiscoveryConfigurationResource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@APIEndpointController
public class DiscoveryConfigurationController extends BaseAPIController {
    /**
     * A discovery_id that cannot be converted to a long fails during argument binding, before the
     * method body runs.
     */
    @RequestMapping(value = "/discovery/{discovery_id}", method = {RequestMethod.GET, RequestMethod.HEAD})
    @ResponseBody
    public DiscoveryConfigurationResource getConfig(@PathVariable("discovery_id") long discoveryId, HttpServletRequest request,
                                 HttpServletResponse response) {
        throw new UnsupportedOperationException();
    }
}
