package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

/**
 * Constructs the AssetPolicyResource objects of the policies of one asset.
 */
public class AssetPolicyResourceFactory
        extends APIIdentifiableResourceFactory<AssetPolicyResource, IdentifiablePolicy, PolicyNaturalID>
{
    private final AssetID m_assetID;

    public AssetPolicyResourceFactory(AssetID assetID, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        m_assetID = Objects.requireNonNull(assetID);
        m_linkBuilderFactory = Objects.requireNonNull(linkBuilderFactory);
    }

    @Override
    public AssetPolicyResource newInstance(final IdentifiablePolicy policy, final ISelfLinkBuilder<IdentifiablePolicy> selfLinkStrategy)
    {
        return new AssetPolicyResource(m_assetID, policy, selfLinkStrategy, m_linkBuilderFactory);
    }
}
