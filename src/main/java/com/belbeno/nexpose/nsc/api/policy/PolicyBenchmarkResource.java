/*
 * Versioned, self-linked API resource for a policy benchmark, identified by its natural ID. It
 * adds no fields of its own, so all behaviour comes from APIIdentifiableResource. Instances are
 * created by PolicyBenchmarkResourceFactory.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IdentifiablePolicyBenchmark;
import com.belbeno.nex.domain.policy.PolicyBenchmarkNaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

public class PolicyBenchmarkResource extends APIIdentifiableResource<IdentifiablePolicyBenchmark, PolicyBenchmarkNaturalID>
{
    public PolicyBenchmarkResource(IdentifiablePolicyBenchmark object, ISelfLinkBuilder<IdentifiablePolicyBenchmark> linkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(object, linkBuilder, linkBuilderFactory);
    }
}
