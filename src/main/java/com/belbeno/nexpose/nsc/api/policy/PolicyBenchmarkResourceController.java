/*
 * Public, URL-versioned API controller for policy benchmarks. The constructor hands the versioned
 * link builder factory to the base controller. The single GET route takes the policy and benchmark
 * surrogate IDs from the path, with Spring converting them to their ID types.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IdentifiablePolicyBenchmark;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.PublicAPI;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.controller.URLVersionedController;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@PublicAPI
public class PolicyBenchmarkResourceController extends URLVersionedController<APIVersion>
{
    @Autowired
    public PolicyBenchmarkResourceController(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(linkBuilderFactory);
    }

    /**
     * Available from the experimental API version. Both path segments must convert to their
     * surrogate ID types for the handler to be called.
     */
    @Supported(from = APIVersion.EXPERIMENTAL)
    @RequestMapping(value = "/{policyID}/benchmark/{benchmarkID}", method = RequestMethod.GET)
    public IdentifiablePolicyBenchmark getBenchmark(@PathVariable("policyID") PolicySurrogateID policyID, @PathVariable("benchmarkID") PolicyBenchmarkSurrogateID benchmarkID)
    {
        return null;
    }

}
