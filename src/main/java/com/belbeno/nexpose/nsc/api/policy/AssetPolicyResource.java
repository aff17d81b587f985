package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResourceController;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

import org.springframework.hateoas.Link;

/**
 * REST view of a policy as assessed on one asset: the policy's members, with the rules and
 * children links scoped to the asset.
 */
public class AssetPolicyResource extends PolicyResource
{
    private final AssetID m_assetID;

    public AssetPolicyResource(final AssetID assetID, final IdentifiablePolicy data,
            final ISelfLinkBuilder<IdentifiablePolicy> linkBuilder, final URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(data, linkBuilder, linkBuilderFactory);
        m_assetID = Objects.requireNonNull(assetID);
    }

    @Override
    @JsonProperty("rules")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getPolicyRules()
    {
        return linkThat(invokes(PolicyRuleResourceController.class).getAssetPolicyRulesSummary(m_assetID, m_object.getPolicySurrogateID(), null))
                .withRel("Policy rules");
    }

    @Override
    @JsonProperty("children")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getChildren()
    {
        return linkThat(invokes(PolicyItemResourceController.class).getAssetPolicyChildren(m_assetID, m_object.getPolicySurrogateID()))
                .withRel("Policy children");
    }
}
