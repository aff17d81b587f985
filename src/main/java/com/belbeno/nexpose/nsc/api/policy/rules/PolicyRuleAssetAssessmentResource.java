package com.belbeno.nexpose.nsc.api.policy.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.PolicyAssetAssessmentResource;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.Objects;

import org.springframework.hateoas.Link;

/**
 * Class representing the policy rule asset assessment resource.
 * 
 * It extends the {@link PolicyAssetAssessmentResource} with a link to the rule's asset results
 * through the {@link PolicyRuleResourceController}.
 *
 */
public class PolicyRuleAssetAssessmentResource extends PolicyAssetAssessmentResource
{
    /**
     * Protected so subclasses can build further links with the same factory.
     */
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;
    private PolicySurrogateID                          m_policySurrogateID;
    private PolicyRuleSurrogateID                      m_policyRuleSurrogateID;

    /**
     * Create the asset assessment resource. This will have a link to its results.
     * 
     * @param policyAssessment      the policy asset assessment to be used
     * @param policySurrogateID     the policy ID in the context of the assessment
     * @param policyRuleSurrogateID the policyRuleID in the context of the asset assessment
     * @param linkBuilderFactory    link builder factory for constructing links
     */
    public PolicyRuleAssetAssessmentResource(PolicyAssetAssessment policyAssessment,
                                             PolicySurrogateID policySurrogateID, 
                                             PolicyRuleSurrogateID policyRuleSurrogateID,
                                             URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        // All three added arguments are required. They are checked here so that building the
        // results link later never meets a null.
        super(policyAssessment);
        m_policyRuleSurrogateID = Objects.requireNonNull(policyRuleSurrogateID);
        m_policySurrogateID     = Objects.requireNonNull(policySurrogateID);
        m_linkBuilderFactory    = Objects.requireNonNull(linkBuilderFactory);
    }

    /**
     * Return the link for the policy rule asset result of this assessment.
     * 
     * @return the link
     */
    @JsonProperty("results")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getPolicyRuleAssetResults()
    {
        // The controller from invokes is used only to name the target endpoint and its arguments
        // for linkThat.
        PolicyRuleResourceController selfInvokingRestController = 
                m_linkBuilderFactory.invokes(PolicyRuleResourceController.class);
                
        // The link points at the rule's asset results for this policy and rule surrogate ID pair.
        // The last two endpoint arguments are passed as null, so the link carries no values for
        // them.
        return m_linkBuilderFactory
                .linkThat(selfInvokingRestController.getPolicyRuleAssetResults(m_policySurrogateID,
                                                                               m_policyRuleSurrogateID, null,
                                                                               null))
                .withRel("Policy asset results");
    }
}
