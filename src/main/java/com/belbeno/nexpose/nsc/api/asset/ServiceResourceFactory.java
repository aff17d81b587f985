/*
 * Creates EndpointResource objects for the services of one asset, binding each to the asset ID
 * fixed at construction and to the shared link builder factory. A new factory is needed for each
 * asset, as the ID never changes after the constructor.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.Endpoint;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

/**
 * A service resource factory.
 *
 */
public class ServiceResourceFactory extends APIIdentifiableResourceFactory<EndpointResource, Endpoint, EndpointNaturalID>
{
	private AssetID m_assetID;

	public ServiceResourceFactory(AssetID assetID, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
	{
		m_assetID = Contracts.nonNullValue(assetID, "asset ID");
		// Sets the inherited link builder factory field, which newInstance hands on to every
		// EndpointResource it creates.
		m_linkBuilderFactory = Contracts.nonNullValue(linkBuilderFactory, "link builder factory");
	}

	@Override
	public EndpointResource newInstance(Endpoint service, ISelfLinkBuilder<Endpoint> selfLinkBuilder)
	{
		return new EndpointResource(m_assetID, service, selfLinkBuilder, m_linkBuilderFactory);
	}

}
