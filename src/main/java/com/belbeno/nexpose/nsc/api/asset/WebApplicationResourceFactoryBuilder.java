/*
 * Spring component whose build call creates a new WebApplicationResourceFactory each time, wired
 * with the link builder factory field inherited from AssetSubResourceFactoryBuilder.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.nex.nsc.asset.AssetID;

import org.springframework.stereotype.Component;

/**
 * Builds instances of {@link WebApplicationResourceFactory}.
 */
@Component
public class WebApplicationResourceFactoryBuilder extends AssetSubResourceFactoryBuilder<WebApplicationResourceFactory>
{
    @Override
    public WebApplicationResourceFactory build(AssetID assetID)
    {
        return new WebApplicationResourceFactory(m_linkBuilderFactory);
    }
}
