package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.PolicyItem;
import com.belbeno.nex.domain.policy.PolicyItemType;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import java.util.Objects;

import org.springframework.hateoas.Link;

/**
 * REST view of a policy item as assessed on one asset: a group's children link stays scoped to
 * the asset.
 */
public class AssetPolicyItemResource extends PolicyItemResource
{
    private final AssetID m_assetID;

    public AssetPolicyItemResource(AssetID assetID, PolicyItem item, IPolicyMetadata policy, ISelfLinkBuilder<PolicyItem> linkBuilder,
            URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(item, policy, linkBuilder, linkBuilderFactory);
        m_assetID = Objects.requireNonNull(assetID);
    }

    @Override
    @JsonProperty("children")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public Link getChildren()
    {
        if(PolicyItemType.GROUP.equals(m_object.getItemType()))
        {
            PolicyGroupSurrogateID itemId  = new PolicyGroupSurrogateID(m_object.getID().getID());
            return linkThat(invokes(PolicyItemResourceController.class).getAssetPolicyGroupChildren(m_assetID, m_policy.getPolicySurrogateID(), itemId)).withRel("Policy group children");
        }
        else
        {
            return null;
        }
    }
}
