/*
 * Serializes a single policy control as an identifiable API resource. The base class handles
 * identity and links, using the self-link builder and the versioned link-builder factory passed
 * in. Each property is read-only, shown in both the summary and details views, and supported from
 * the experimental API version. Values are read from the wrapped control each time the resource is
 * serialized.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.PolicyControl;
import com.belbeno.nex.domain.policy.PolicyControlNaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

/**
 * PolicyControl resource. Individual control information
 *
 */
public class PolicyControlResource extends APIIdentifiableResource<PolicyControl, PolicyControlNaturalID>
{
    public PolicyControlResource(PolicyControl policyControl,
                                 ISelfLinkBuilder<PolicyControl> selfLinkBuilder,
                                 URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)

    {
        super(policyControl, selfLinkBuilder, linkBuilderFactory);
    }

    @JsonProperty("controlName")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getControlName()
    {
        // The control name is taken from the natural ID rather than from a separate field of the
        // control.
        return m_object.getID().getControlName();
    }

    @JsonProperty("publishedDate")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Long getPublishedDate()
    {
        // The published instant is converted to milliseconds since the Unix epoch; for example, an
        // instant one second after the epoch becomes 1000. A control with no published date throws
        // NullPointerException here.
        return m_object.getPublishedDate().toEpochMilli();
    }

    @JsonProperty("ccePlatform")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getPlatform()
    {
        // The JSON field name ccePlatform is fixed by the annotation, so renaming this getter does
        // not change the output.
        return m_object.getPlatform();
    }

    @JsonProperty("cceItemID")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getCCEItemID()
    {
        return m_object.getCCEItemID();
    }

}
