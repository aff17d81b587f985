/*
 * Spring component that turns an IdentifiablePolicy and a self-link strategy into a
 * PolicyResource; the controller uses it for single policies and for pages.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class PolicyResourceFactory
        extends APIIdentifiableResourceFactory<PolicyResource, IdentifiablePolicy, PolicyNaturalID>
{
    @Override
    public PolicyResource newInstance(final IdentifiablePolicy policy, final ISelfLinkBuilder<IdentifiablePolicy> selfLinkStrategy)
    {
        // Adds the inherited m_linkBuilderFactory, which the resource needs to build its links.
        return new PolicyResource(policy, selfLinkStrategy, m_linkBuilderFactory);
    }
}
