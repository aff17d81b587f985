/*
 * Versioned, self-linked API resource for one asset's result under a policy, identified by asset
 * ID. The JSON views control which fields appear: hostname and IP address only in the summary
 * view, the operating system only in the details view, and the ID, status and proof link in both.
 * Instances are built by PolicyAssetResourceFactory, which supplies the link builder and the
 * versioned link builder factory.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.asset.ExperimentalOperatingSystemResource;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResourceController;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import org.springframework.hateoas.Link;

public class PolicyAssetResource extends APIIdentifiableResource<PolicyAsset, AssetID>
{
    public PolicyAssetResource(PolicyAsset policyAsset, ISelfLinkBuilder<PolicyAsset> linkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        super(policyAsset, linkBuilder, linkBuilderFactory);
    }

    @Override
    @JsonProperty("id")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public AssetID getID() { return super.getID(); }

    /**
     * Included only in the summary view, so details responses omit it.
     */
    @JsonProperty("hostname")
    @JsonView(APIViews.SummaryView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getHostname(){ return m_object.getHostname(); }

    @JsonProperty("ip")
    @JsonView(APIViews.SummaryView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getIPAddress(){return m_object.getIPAddress();}

    @JsonProperty("status")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getStatus(){return m_object.getAssessment().getComplianceStatus().getLocaleCode();}

    /**
     * Null when the asset has no operating system; otherwise the OS is wrapped together with the
     * asset's CPE name.
     */
    @JsonProperty("os")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public ExperimentalOperatingSystemResource getOperatingSystem(){return m_object.getOperatingSystem() == null ? null : new ExperimentalOperatingSystemResource(m_object.getOperatingSystem(), m_object.getCPEName());}

    @JsonProperty("proof")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getProof(){
        // A proof link exists only for a rule-scoped result. It points at the rule controller's
        // proof endpoint for this policy, rule and asset, with the relation "Policy proof".
        // Without a rule ID the field is null.
        if(m_object.getRuleID() != null)
        {
            return linkThat(invokes(PolicyRuleResourceController.class).getPolicyRuleAssetResultProof(m_object.getPolicyID(), m_object.getRuleID(), m_object.getID())).withRel("Policy proof");
        }
        return null;
    }

}
