package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Build this Resource factory when the {@code AssetID} is available.
 *
 * @param <F> The type of resource factory made.
 */
public abstract class AssetSubResourceFactoryBuilder<F extends APIIdentifiableResourceFactory<?, ?, ?>> {
	/**
	 * Injected by Spring, so it is null until the bean is wired. Subclasses have it available when
	 * creating the factory for a given asset ID.
	 */
	@Autowired protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

	/**
	 * Build a factory for this relation.
	 *
	 * @param assetID The asset id
	 * @return A factory
	 */
	public abstract F build(AssetID assetID);
}
