/*
 * Spring component that makes a per-asset ServiceResourceFactory, passing along the link builder
 * factory inherited from its base builder.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.nex.nsc.asset.AssetID;

import org.springframework.stereotype.Component;

/**
 * A service resource factory builder.
 *
 */
@Component
public class ServiceResourceFactoryBuilder extends AssetSubResourceFactoryBuilder<ServiceResourceFactory>
{
	@Override
	public ServiceResourceFactory build(AssetID assetID)
	{
		return new ServiceResourceFactory(assetID, m_linkBuilderFactory);
	}
}
