package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.PolicyItem;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

/**
 * Constructs PolicyItemResource objects to support JSON/HTTP representations.
 */
public class PolicyItemResourceFactory
    extends APIIdentifiableResourceFactory<PolicyItemResource, PolicyItem, PolicyItemSurrogateID>
{
    /**
     * The policy metadata
     */
    private IPolicyMetadata m_policy;

    /**
     * Constructs a new PolicyItemResourceFactory with the specified supplementary data.
     * @param policy The policy metadata.
     * @param  linkBuilderFactory The link builder factory.
     */
    public PolicyItemResourceFactory(IPolicyMetadata policy, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        // Both are required up front, so a null fails at construction rather than on the first
        // item. m_linkBuilderFactory is the inherited field and is handed to every resource built
        // here.
        m_policy = Objects.requireNonNull(policy);
        m_linkBuilderFactory = Objects.requireNonNull(linkBuilderFactory);
    }

    /**
     * Creates a new PolicyItemResource instance based on the supplied PolicyItem.
     * @param policyItem The policy item object.
     * @param linkBuilder The self link builder.
     * @return The new PolicyItemResource instance.
     */
    @Override
    public PolicyItemResource newInstance(PolicyItem policyItem, ISelfLinkBuilder<PolicyItem> linkBuilder)
    {
        // Every resource from this factory shares the one policy, so items from another policy
        // need their own factory.
        return new PolicyItemResource(policyItem, m_policy, linkBuilder, m_linkBuilderFactory);
    }
}
