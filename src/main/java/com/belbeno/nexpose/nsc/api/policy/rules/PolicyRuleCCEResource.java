/*
 * Serializes a policy rule's CCE entry as an identifiable API resource. Identity and links come
 * from the base class, which is built from the entry, a self-link builder and a versioned
 * link-builder factory. Its properties are read-only, present in the summary and details views,
 * and supported from the experimental API version.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.PolicyRuleCCE;
import com.belbeno.nex.domain.policy.PolicyRuleCCENaturalID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.List;

/**
 * Identified by a PolicyRuleCCENaturalID; the only value this class reads from that ID is the item
 * ID.
 */
public class PolicyRuleCCEResource extends APIIdentifiableResource<PolicyRuleCCE, PolicyRuleCCENaturalID>
{

    public PolicyRuleCCEResource(PolicyRuleCCE policyRuleCCE, ISelfLinkBuilder<PolicyRuleCCE> selfLinkBuilder,
            URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(policyRuleCCE, selfLinkBuilder, linkBuilderFactory);
    }

    /**
     * The JSON field CCEitemID is filled by a method named getName. The value is the item ID taken
     * from the natural ID, not a separate name.
     */
    @JsonProperty("CCEitemID")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getName()
    {
        return m_object.getID().getItemID();
    }

    @JsonProperty("controls")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public List<PolicyControlResource> getCCEControls()
    {
        return null;
    }
}
