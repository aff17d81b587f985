/*
 * Presents one IdentifiablePolicy as a versioned REST resource. Its Jackson-annotated getters
 * decide the JSON fields, and each one reads the wrapped policy held in the inherited m_object
 * when it is called. SummaryView output carries identity, scope, rule and asset counts, compliance
 * figures and status. DetailsView has all of these plus title, category, description and four
 * links. Each link records a call on a controller class through invokes, and linkThat turns it
 * into a URL keyed by the policy's surrogate ID. Every field is marked as supported from the
 * EXPERIMENTAL API version onward.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResourceController;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;

import org.springframework.hateoas.Link;

/**
 * PolicyResourceFactory creates instances, using a self-link builder that the controller supplies;
 * the class declares no fields of its own.
 */
public class PolicyResource extends APIIdentifiableResource<IdentifiablePolicy, PolicyNaturalID>
{
    /**
     * Constructor
     *
     * @param data resource data
     * @param linkBuilder resource self link rel strategy
     */
    public PolicyResource(final IdentifiablePolicy data, final ISelfLinkBuilder<IdentifiablePolicy> linkBuilder,
            final URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        // The base class keeps the policy as m_object, which every getter below reads.
        super(data, linkBuilder, linkBuilderFactory);
    }

    @Override
    @JsonProperty("id")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyNaturalID getID()
    {
        // Only delegates to the base class; the override is what carries the id property's view
        // and read-only annotations, and the value is the policy's natural ID.
        return super.getID();
    }

    @JsonProperty("surrogateID")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Long getSurrogateID()
    {
        // The surrogate ID's underlying value is cast to Long, so a surrogate whose getID returns
        // another type throws ClassCastException during serialization.
        return (Long) m_object.getPolicySurrogateID().getID();
    }

    @JsonProperty("scope")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public LocalizedMessage getScope()
    {
        // GLOBAL is on the calling side of equals, so a null scope does not throw and gets the
        // custom message; every scope other than GLOBAL is labelled custom.
        return MultiTenancyScope.GLOBAL.equals(m_object.getScope())
                ? localize("policySource.builtin")
                : localize("policySource.custom");
    }

    @JsonProperty("isCustom")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public boolean isCustom()
    {
        // True only for SILO, so a scope that is neither GLOBAL nor SILO reports false here while
        // getScope still labels it custom.
        return MultiTenancyScope.SILO.equals(m_object.getScope());
    }

    @JsonProperty("policyName")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getPolicyName()
    {
        // The name is the policy ID part of the natural ID that is serialized as id; the two
        // benchmark fields below read the other parts of that same ID.
        return m_object.getID().getPolicyID();
    }

    @JsonProperty("benchmarkName")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getBenchmarkName()
    {
        return m_object.getID().getBenchmarkName();
    }

    @JsonProperty("benchmarkVersion")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getBenchmarkVersion()
    {
        return m_object.getID().getBenchmarkVersion();
    }

    @JsonProperty("title")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getTitle()
    {
        return m_object.getTitle();
    }

    @JsonProperty("category")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getCategory()
    {
        return m_object.getCategory().getCategoryID();
    }

    @JsonProperty("description")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getDescription()
    {
        return m_object.getDescription();
    }

    @JsonProperty("rules")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getPolicyRules()
    {
        // Targets PolicyRuleResourceController.getPolicyRules for this policy's surrogate ID, with
        // the second argument left null when the call is recorded.
        return linkThat(invokes(PolicyRuleResourceController.class).getPolicyRules(m_object.getPolicySurrogateID(), null))
                       .withRel("Policy rules");
    }

    @JsonProperty("groups")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getGroups()
    {
        return linkThat(invokes(PolicyGroupResourceController.class).getPolicyGroups(m_object.getPolicySurrogateID(), null))
                       .withRel("Policy groups");
    }

    @JsonProperty("passedRulesCount")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getPassedRules()
    {
        // Rule counts and the two compliance figures come from the policy's rule assessment, while
        // the asset counts further down come from its separate asset assessment.
        return m_object.getRulesAssessment().getPassed();
    }

    @JsonProperty("failedRulesCount")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getFailedRules()
    {
        return m_object.getRulesAssessment().getFailed();
    }

    @JsonProperty("notApplicableRulesCount")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNotApplicableRules()
    {
        return m_object.getRulesAssessment().getNotApplicable();
    }

    @JsonProperty("ruleCompliance")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Double getRuleCompliance()
    {
        return m_object.getRulesAssessment().getComplianceValue();
    }

    @JsonProperty("ruleComplianceDelta")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Double getRuleComplianceDelta()
    {
        return m_object.getRulesAssessment().getComplianceTrend();
    }

    @JsonProperty("passedAssetsCount")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getPassedAssetsCount()
    {
        return m_object.getAssetAssessment().getPassed();
    }

    @JsonProperty("failedAssetsCount")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getFailedAssetsCount()
    {
        return m_object.getAssetAssessment().getFailed();
    }

    @JsonProperty("notApplicableAssetsCount")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNotApplicableAssetsCount()
    {
        return m_object.getAssetAssessment().getNotApplicable();
    }

    @JsonProperty("assets")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getPolicyAssetResults()
    {
        // Targets PolicyResourceController.getPolicyAssetResults, mapped to
        // /policies/{policyID}/assets; applicableOnly and pageable are recorded as null.
        return linkThat(
                invokes(PolicyResourceController.class).getPolicyAssetResults(m_object.getPolicySurrogateID(), null, null))
                        .withRel("Policy asset results");
    }

    @JsonProperty("children")
    @JsonView({ APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getChildren()
    {
        // Targets PolicyItemResourceController.getPolicyChildren, which takes only the surrogate
        // ID.
        return linkThat(invokes(PolicyItemResourceController.class).getPolicyChildren(m_object.getPolicySurrogateID()))
                .withRel("Policy children");
    }

    @JsonProperty("status")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getStatus()
    {
        // A null status is serialized as null; otherwise the client receives the status's toString
        // text.
        PolicyResultType status = m_object.getStatus();
        return status != null ? status.toString() : null;
    }
}
