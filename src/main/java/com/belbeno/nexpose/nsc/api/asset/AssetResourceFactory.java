/*
 * A Spring component that wraps IdentifiableAsset instances in AssetResource. It passes the
 * inherited m_linkBuilderFactory so that the resource's link-valued getters can build versioned
 * URLs.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class AssetResourceFactory extends APIIdentifiableResourceFactory<AssetResource, IdentifiableAsset, AssetID> {

	@Override
	public AssetResource newInstance(IdentifiableAsset asset, ISelfLinkBuilder<IdentifiableAsset> selfLinkBuilder) {
		return new AssetResource(asset, selfLinkBuilder, m_linkBuilderFactory);
	}
}
