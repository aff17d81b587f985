package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.PolicyItem;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

/**
 * Constructs the AssetPolicyItemResource objects of one policy on one asset.
 */
public class AssetPolicyItemResourceFactory
    extends APIIdentifiableResourceFactory<AssetPolicyItemResource, PolicyItem, PolicyItemSurrogateID>
{
    private final AssetID m_assetID;
    private final IPolicyMetadata m_policy;

    public AssetPolicyItemResourceFactory(AssetID assetID, IPolicyMetadata policy, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        m_assetID = Objects.requireNonNull(assetID);
        m_policy = Objects.requireNonNull(policy);
        m_linkBuilderFactory = Objects.requireNonNull(linkBuilderFactory);
    }

    @Override
    public AssetPolicyItemResource newInstance(PolicyItem policyItem, ISelfLinkBuilder<PolicyItem> linkBuilder)
    {
        return new AssetPolicyItemResource(m_assetID, policyItem, m_policy, linkBuilder, m_linkBuilderFactory);
    }
}
