package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates new AssetPolicyItemResourceFactory instances.
 */
@Component
public class AssetPolicyItemResourceFactoryBuilder
{
    @Autowired
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    public AssetPolicyItemResourceFactory build(AssetID assetID, IPolicyMetadata policy)
    {
        return new AssetPolicyItemResourceFactory(assetID, policy, m_linkBuilderFactory);
    }
}
