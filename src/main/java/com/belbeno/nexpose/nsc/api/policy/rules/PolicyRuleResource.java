/*
 * Presents one policy rule as a read-only REST resource, serialized by Jackson under summary and
 * details views and marked as supported from the experimental API version. Most getters read
 * straight from the wrapped rule. Link getters instead record a call on
 * PolicyRuleResourceController and turn it into a URL keyed by the owning policy's and the rule's
 * surrogate IDs. The constructor builds the asset-assessment sub-resource once, and getAssets
 * exposes it only while the rule carries an assessment. The policy and benchmark metadata are held
 * as given and wrapped in fresh resource objects each time they are read.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.PolicyAssetAssessmentResource;
import com.belbeno.nexpose.nsc.api.policy.PolicyBenchmarkMetadataResource;
import com.belbeno.nexpose.nsc.api.policy.PolicyMetadataResource;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;

import org.springframework.hateoas.Link;

public class PolicyRuleResource extends APIIdentifiableResource<IdentifiablePolicyRule, PolicyRuleNaturalID> {
    /**
     * Owning policy. Its surrogate ID is the first key of every link and of the asset-assessment
     * resource, so it must not be null: the constructor dereferences it.
     */
    private IPolicyMetadata m_policy;
    /**
     * Held unread until getPolicyBenchmark wraps it; the constructor never dereferences it, so a
     * null value is only stored.
     */
    private IPolicyBenchmarkMetadata m_policyBenchmark;
    /**
     * Built eagerly even when the rule has no asset assessment; getAssets decides whether it is
     * exposed.
     */
    private PolicyRuleAssetAssessmentResource m_policyRuleAssetAssessmentResource;

    public PolicyRuleResource(IdentifiablePolicyRule policyRule,
                              ISelfLinkBuilder<IdentifiablePolicyRule> linkBuilder,
                              URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory,
                              IPolicyMetadata policy,
                              IPolicyBenchmarkMetadata policyBenchmark) {
        super(policyRule, linkBuilder, linkBuilderFactory);

        m_policy = policy;
        m_policyBenchmark = policyBenchmark;
        // Runs after super so m_object is already set. A null assessment is passed through
        // unchecked, and a null policy fails here with a NullPointerException.
        m_policyRuleAssetAssessmentResource = new PolicyRuleAssetAssessmentResource(m_object.getAssetAssessment(),
                                                                                    m_policy.getPolicySurrogateID(),
                                                                                    m_object.getPolicyRuleSurrogateID(),
                                                                                    linkBuilderFactory);
    }

    /**
     * Overridden only to attach the JSON name, views and version marker; the value comes unchanged
     * from the superclass.
     */
    @JsonProperty("id")
    @ReadOnly
    @Override
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyRuleNaturalID getID() {
        return super.getID();
    }

    @JsonProperty("surrogateID")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyRuleSurrogateID getSurrogateID() {
        return m_object.getPolicyRuleSurrogateID();
    }

    /**
     * Title and name are in the summary view only, so a details-only rendering omits them.
     */
    @JsonProperty("title")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getTitle() {
        return m_object.getTitle();
    }

    @JsonProperty("name")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getName() {
        return m_object.getName();
    }

    @JsonProperty("scope")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public LocalizedMessage getScope() {
        // Only GLOBAL maps to the built-in label; SILO, null or any other scope gets the custom
        // label. A scope that is neither GLOBAL nor SILO therefore shows "custom" here while
        // isCustom returns false.
        return (MultiTenancyScope.GLOBAL.equals(m_object.getScope()) ? localize("policySource.builtin") : localize("policySource.custom"));
    }

    @JsonProperty("isCustom")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public boolean isCustom() {
        // Calling equals on the constant keeps a null scope from throwing; it yields false.
        return MultiTenancyScope.SILO.equals(m_object.getScope());
    }

    @JsonProperty("description")
    @ReadOnly
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getDescription() {
        return m_object.getDescription();
    }

    @JsonProperty("status")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getStatus() {
        // A missing status serializes as null instead of failing; otherwise only its code string
        // is emitted.
        return m_object.getStatus() == null ? null : m_object.getStatus().getCode();
    }

    @JsonProperty("remediation")
    @ReadOnly
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getRemediation() {
        // Details-only link to the remediation endpoint. For example, policy surrogate ID P and
        // rule surrogate ID R produce a link to the remediation handler for (P, R) with this fixed
        // rel text.
        return linkThat(invokes(PolicyRuleResourceController.class)
                                .getPolicyRuleRemediation(m_policy.getPolicySurrogateID(),
                                                          m_object.getPolicyRuleSurrogateID())
                       ).withRel("Policy rule remediation");
    }

    @JsonProperty("role")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public String getRole() {
        // As with status, a null role yields null and otherwise only the role's name is emitted.
        return m_object.getRole() == null ? null : m_object.getRole().getName();
    }

    @JsonProperty("rationale")
    @ReadOnly
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getRationale() {
        // Same pattern as getRemediation, aimed at the rationale endpoint with the same two keys.
        return linkThat(invokes(PolicyRuleResourceController.class)
                                .getPolicyRuleRationale(m_policy.getPolicySurrogateID(),
                                                        m_object.getPolicyRuleSurrogateID())
                       ).withRel("Policy rule rationale");
    }

    @JsonProperty("checks")
    @ReadOnly
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getChecks() {
        // Same pattern, aimed at the checks endpoint.
        return linkThat(invokes(PolicyRuleResourceController.class)
                                .getPolicyRuleChecks(m_policy.getPolicySurrogateID(),
                                                     m_object.getPolicyRuleSurrogateID())
                       ).withRel("Policy rule checks");
    }

    @JsonProperty("controlMappings")
    @ReadOnly
    @JsonView(APIViews.DetailsView.class)
    @Supported(from = APIVersion.EXPERIMENTAL)
    public Link getControlMappings() {
        // The controls handler takes a third argument; passing null builds the link with no value
        // for it.
        return linkThat(invokes(PolicyRuleResourceController.class)
                                .getPolicyRuleControls(m_policy.getPolicySurrogateID(),
                                                       m_object.getPolicyRuleSurrogateID(),
                                                       null)
                       ).withRel("Control mappings");
    }

    @JsonProperty("policy")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyMetadataResource getPolicy() {
        // A new wrapper is created on each call, so two reads return distinct objects over the
        // same metadata.
        return new PolicyMetadataResource(m_policy);
    }

    @JsonProperty("benchmark")
    @ReadOnly
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyBenchmarkMetadataResource getPolicyBenchmark() {
        return new PolicyBenchmarkMetadataResource(m_policyBenchmark);
    }

    @JsonProperty("assets")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from = APIVersion.EXPERIMENTAL)
    public PolicyAssetAssessmentResource getAssets() {
        // When the rule has no asset assessment, the "assets" property serializes as null and the
        // prebuilt resource is not exposed.
        if (null != m_object.getAssetAssessment()) {
            return m_policyRuleAssetAssessmentResource;
        } else {
            return null;
        }
    }
}
