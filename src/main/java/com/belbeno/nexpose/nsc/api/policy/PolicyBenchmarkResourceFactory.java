/*
 * Spring component that builds PolicyBenchmarkResource instances for the identifiable-resource
 * machinery, keyed by the benchmark's natural ID.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IdentifiablePolicyBenchmark;
import com.belbeno.nex.domain.policy.PolicyBenchmarkNaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class PolicyBenchmarkResourceFactory extends APIIdentifiableResourceFactory<PolicyBenchmarkResource, IdentifiablePolicyBenchmark, PolicyBenchmarkNaturalID>
{

    @Override
    public PolicyBenchmarkResource newInstance(IdentifiablePolicyBenchmark policyBenchmark, ISelfLinkBuilder<IdentifiablePolicyBenchmark> linkBuilder)
    {
        // Passes in the base class's versioned link builder factory, so the benchmark resource can
        // produce version-aware links.
        return new PolicyBenchmarkResource(policyBenchmark, linkBuilder, m_linkBuilderFactory);
    }
}
