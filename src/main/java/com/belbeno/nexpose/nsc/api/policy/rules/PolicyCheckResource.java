/*
 * Serializes a policy check as an identifiable API resource. The shared base constructor builds
 * identity and links from the check, a self-link builder and a versioned link-builder factory.
 * Both properties appear in the summary and details views, are marked read-only and are supported
 * from the experimental API version onward.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.PolicyCheck;
import com.belbeno.nex.domain.policy.PolicyCheckNaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

/**
 * Representation of rule PolicyChecks
 *
 */
public class PolicyCheckResource extends APIIdentifiableResource<PolicyCheck, PolicyCheckNaturalID>
{

    public PolicyCheckResource(PolicyCheck policyCheck,
            ISelfLinkBuilder<PolicyCheck> selfLinkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(policyCheck, selfLinkBuilder, linkBuilderFactory);
    }

    /**
     * Overridden only to attach the JSON name, views, read-only marker and version support; the
     * value itself comes unchanged from the base class.
     */
    @Override
    @JsonProperty("id")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyCheckNaturalID getID()
    {
        return super.getID();
    }

    @JsonProperty("description")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getDescription()
    {
        return null;
    }
}
