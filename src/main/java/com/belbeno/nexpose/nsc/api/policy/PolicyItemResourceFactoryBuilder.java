package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates new PolicyItemResourceFactory instances.
 */
@Component
public class PolicyItemResourceFactoryBuilder
{
    /**
     * The link builder factory
     */
    @Autowired
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    /**
     * Builds a new PolicyItemResourceFactory.
     * @param policy The policy metadata.
     * @return A new PolicyItemResourceFactory instance.
     */
    public PolicyItemResourceFactory build(IPolicyMetadata policy)
    {
        // Returns a new factory per call, bound to the given policy. The builder keeps only the
        // injected link builder factory, so it holds no per-policy state.
        return new PolicyItemResourceFactory(policy, m_linkBuilderFactory);
    }
}
