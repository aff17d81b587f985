/*
 * Exposes an Engine as a read-only JSON resource, with each getter reading one property of the
 * wrapped engine. Each property is tagged with the views it appears in, so summary output carries
 * only id and name. Detail output adds address, port, scope, versions, dates, pools and a link to
 * the engine's scans. EngineResourceFactory creates instances, and the superclass receives the
 * engine and the link builders that getScans uses.
 */
package com.belbeno.nexpose.nsc.api.engine;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.nsc.engine.Engine;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.List;

import org.springframework.hateoas.Link;

/**
 * provides a resource representation for engine details
 */
public class EngineResource extends APIIdentifiableResource<Engine, EngineID>
{
    public EngineResource(Engine engine, ISelfLinkBuilder<Engine> linkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(engine, linkBuilder, linkBuilderFactory);
    }

    @Override
    @JsonProperty("id")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public EngineID getID()
    {
        // Overridden only to attach the JSON name, views and version annotations; the value comes
        // unchanged from the superclass.
        return super.getID();
    }

    @JsonProperty("name")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getName()
    {
        // The API name is the engine's title.
        return m_object.getTitle();
    }

    @JsonProperty("address")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getAddress()
    {
        return m_object.getAddress();
    }

    @JsonProperty("port")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getPort()
    {
        // Returned as a primitive int, so detail output always contains a port number.
        return m_object.getPort();
    }

    @JsonProperty("scope")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public LocalizedMessage getScope()
    {
        // Scope codes map to message keys: "G" gives engines.scope.global, "S" gives
        // engines.scope.silo, and any other code gives engines.scope.undefined. The scope must not
        // be null, since a switch on a null String throws NullPointerException.
        switch(m_object.getScope())
        {
            case "G":
                return localize("engines.scope.global");
            case "S":
                return localize("engines.scope.silo");
            default:
                return localize("engines.scope.undefined");
        }
    }

    @JsonProperty("productVersion")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getProductVersion()
    {
        return m_object.getProductVersion();
    }

    @JsonProperty("contentVersion")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getContentVersion()
    {
        return m_object.getContentVersion();
    }

    @JsonProperty("lastRefreshedDate")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getLastRefresh()
    {
        // The refresh and update dates are passed through as the strings the engine returns, with
        // no parsing or formatting here.
        return m_object.getLastRefresh();
    }

    @JsonProperty("lastUpdatedDate")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getLastUpdate()
    {
        return m_object.getLastUpdate();
    }

    @JsonProperty("enginePools")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public List<String> getAssociatedEnginePools()
    {
        return m_object.getAssociatedEnginePools();
    }

    @JsonProperty("scans")
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getScans()
    {
        // Builds a link with rel "Scans" to EngineResourceController.getScans for this engine's
        // ID, giving null as the pageable argument.
        return linkThat(invokes(EngineResourceController.class).getScans(m_object.getID(), null)).withRel("Scans");
    }
}
