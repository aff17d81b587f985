/*
 * Presents an asset's web application as an identifiable API resource with its virtual host and
 * web root, plus its pages in the details view only. Construction hands the application, its
 * self-link builder and the versioned link builder factory to the base class. Each getter reads
 * the wrapped application when it is serialized.
 */
package com.belbeno.nexpose.nsc.api.asset;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.types.WebApplicationNaturalID;
import com.belbeno.nex.nsc.asset.web.IdentifiableWebApplication;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * @see IdentifiableWebApplication
 */
public class WebApplicationResource extends APIIdentifiableResource<IdentifiableWebApplication, WebApplicationNaturalID>
{
    public WebApplicationResource(IdentifiableWebApplication webApplication, ISelfLinkBuilder<IdentifiableWebApplication> linkBuilder,
        URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(webApplication, linkBuilder, linkBuilderFactory);
    }

    @JsonProperty("virtualHost")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getVirtualHost()
    {
        return m_object.getVirtualHost();
    }

    @JsonProperty("webRoot")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.V3)
    public String getWebRoot()
    {
        return m_object.getWebRoot();
    }

    @JsonProperty("webPages")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.V3)
    public List<WebPageResource> getWebPages()
    {
        // Each page is wrapped in a WebPageResource and sorted by its URL-decoded path lower-cased
        // in Locale.US, so the order ignores case and does not shift with the server's default
        // locale. For example, /Login, /about and /admin come out as /about, /admin, /Login. A new
        // list is built on every call.
        return m_object.getWebPages().stream()
            .map(page -> new WebPageResource(page))
            .sorted(Comparator.comparing(page -> page.getPath().toLowerCase(Locale.US)))
            .collect(Collectors.toList());
    }
}
