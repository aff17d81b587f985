/*
 * Spring component that builds PolicyAssetResource instances for the identifiable-resource
 * machinery, keyed by asset ID.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class PolicyAssetResourceFactory extends APIIdentifiableResourceFactory<PolicyAssetResource, PolicyAsset, AssetID>
{

    @Override
    public PolicyAssetResource newInstance(PolicyAsset policyAsset, ISelfLinkBuilder<PolicyAsset> linkBuilder)
    {
        // Passes in the base class's versioned link builder factory, so each resource can build
        // version-aware links.
        return new PolicyAssetResource(policyAsset, linkBuilder, m_linkBuilderFactory);
    }
}
