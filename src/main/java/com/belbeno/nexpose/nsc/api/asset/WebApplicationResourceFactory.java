/*
 * Produces WebApplicationResource objects that all share the single versioned link builder factory
 * given at construction. Each newInstance call pairs that factory with the application and
 * self-link builder it supplies.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.types.WebApplicationNaturalID;
import com.belbeno.nex.nsc.asset.web.IdentifiableWebApplication;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

/**
 * Creates instances of {@link WebApplicationResource}.
 */
public class WebApplicationResourceFactory extends APIIdentifiableResourceFactory<WebApplicationResource, IdentifiableWebApplication, WebApplicationNaturalID>
{
    public WebApplicationResourceFactory(URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        // The argument passes through Contracts.nonNullValue under the label "link builder
        // factory", and the result is stored for every resource this factory creates.
        m_linkBuilderFactory = Contracts.nonNullValue(linkBuilderFactory, "link builder factory");
    }

    @Override
    public WebApplicationResource newInstance(IdentifiableWebApplication webApplication, ISelfLinkBuilder<IdentifiableWebApplication> linkBuilder)
    {
        return new WebApplicationResource(webApplication, linkBuilder, m_linkBuilderFactory);
    }
}
