package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The asset varies per request and can't be injected. This bean pairs it with the injected link
 * factory to make an AssetPolicyResourceFactory on demand.
 */
@Component
public class AssetPolicyResourceFactoryBuilder
{
    @Autowired
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    public AssetPolicyResourceFactory build(AssetID assetID)
    {
        return new AssetPolicyResourceFactory(assetID, m_linkBuilderFactory);
    }
}
