/*
 * Spring component that builds SiteResource instances for the identifiable-resource factory base,
 * passing along the site, its self link builder and the inherited link builder factory.
 */
package com.belbeno.nexpose.nsc.api.site;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.site.Site;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;

import org.springframework.stereotype.Component;

@Component
public class SiteResourceFactory
		extends APIIdentifiableResourceFactory<SiteResource, Site, SiteID>
{
	@Override
	public SiteResource newInstance(Site site,
			ISelfLinkBuilder<Site> selfLinkBuilder)
	{
		return new SiteResource(site, selfLinkBuilder, m_linkBuilderFactory);
	}
}
