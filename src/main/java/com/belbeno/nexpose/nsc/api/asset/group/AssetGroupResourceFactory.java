/*
 * A Spring-managed factory that wraps an identifiable asset group and its self-link builder in an
 * `AssetGroupResource`.
 */
package com.belbeno.nexpose.nsc.api.asset.group;

import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class AssetGroupResourceFactory extends APIIdentifiableResourceFactory <AssetGroupResource, IdentifiableAssetGroup, AssetGroupID>

{
	@Override
	public AssetGroupResource newInstance ( final IdentifiableAssetGroup assetGroup
			                              , final ISelfLinkBuilder<IdentifiableAssetGroup> linkBuilder ) {

		// `m_linkBuilderFactory` comes from the base factory and lets the resource build its extra
		// links to the controller.
		return new AssetGroupResource( assetGroup, linkBuilder, m_linkBuilderFactory );

	}  // end method:  newInstance()

}  // end class:  AssetGroupResourceFactory
