/*
 * Spring component that builds PolicyControlResource instances from policy controls for the
 * identifiable-resource machinery, keyed by the control's natural ID.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.PolicyControl;
import com.belbeno.nex.domain.policy.PolicyControlNaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyControlResource;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class PolicyControlResourceFactory extends APIIdentifiableResourceFactory<PolicyControlResource, PolicyControl, PolicyControlNaturalID>
{

    @Override
    public PolicyControlResource newInstance(PolicyControl object, ISelfLinkBuilder<PolicyControl> linkBuilder)
    {
        // Uses the base class's versioned link builder factory together with the supplied
        // self-link builder to create the control resource.
        return new PolicyControlResource(object, linkBuilder, m_linkBuilderFactory);
    }
}
