package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.PolicyItem;
import com.belbeno.nex.domain.policy.PolicyItemType;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.nsc.api.policy.rules.PolicyRuleResourceController;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;
import com.belbeno.spring.mvc.locale.LocalizedMessage;
import com.belbeno.spring.rest.json.ReadOnly;

import java.util.Objects;

import org.springframework.hateoas.Link;

/**
 * Supports a JSON/HTTP representation of PolicyItem objects.
 */
public class PolicyItemResource
    extends APIIdentifiableResource<PolicyItem, PolicyItemSurrogateID>
{
    /**
     * The parent policy metadata
     */
    protected IPolicyMetadata m_policy;
    /**
     * The assessment resource
     */
    private PolicyItemAssetAssessmentResource m_assetAssessmentResource;
    /**
     * The rules assessment resource
     */
    private PolicyRuleAssessmentResource m_rulesAssessmentResource;
    /**
     * The link builder factory
     */
    protected URLVersionLinkBuilderFactory<APIVersion> m_linkBuilderFactory;

    /**
     * Constructs a new PolicyItemResource based on the specified PolicyItem.
     * @param item The policy item object
     * @param policy The parent policy
     * @param linkBuilder The self link builder
     * @param linkBuilderFactory The link builder factory
     */
    public PolicyItemResource(PolicyItem item, IPolicyMetadata policy, ISelfLinkBuilder<PolicyItem> linkBuilder, URLVersionLinkBuilderFactory<APIVersion> linkBuilderFactory)
    {
        // m_object, which the two assessment resources below read, comes from the superclass
        // constructor with the item. That is why this call must stay first, and Java requires it
        // anyway.
        super(item, linkBuilder, linkBuilderFactory);

        m_policy = Objects.requireNonNull(policy);

        // Both assessment resources are built even when the item lacks that assessment. getAssets
        // and getRulesAssessment hide them by returning null in that case. This one is keyed by
        // the parent policy's surrogate ID plus this item's ID and type.
        m_assetAssessmentResource = new PolicyItemAssetAssessmentResource(m_object.getAssetAssessment(), m_object.getItemType(), m_policy.getPolicySurrogateID(), m_object.getID(), linkBuilderFactory);
        m_rulesAssessmentResource = new PolicyRuleAssessmentResource(m_object.getRulesAssessment());
    }

    /**
     * Retrieves the ID of the object represented by this resource.
     * @return The object ID.
     */
    @JsonProperty("id")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PolicyItemSurrogateID getSurrogateID()
    {
        // Exposes the inherited ID under the JSON name "id", unchanged.
        return super.getID();
    }

    /**
     * Retrieves the type of the object id represented
     * @return item type
     */
    @JsonProperty("type")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PolicyItemType getItemType()
    {
        return m_object.getItemType();
    }

    /**
     * Retrieves the source of the object represented by this resource.
     * @return The object source.
     */
    @JsonProperty("scope")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public LocalizedMessage getScope()
    {
        // Scope comes from the parent policy's ID, not from the item. A GLOBAL policy is reported
        // as built-in and every other scope as custom, so all items of one policy share one scope.
        return MultiTenancyScope.GLOBAL.equals(MultiTenancyScope.getMultiTenancyScope(m_policy.getID().getScope())) ?
        		localize("policySource.builtin") : localize("policySource.custom");
    }

    /**
     * Retrieves the name of the object represented by this resource.
     * @return The object name.
     */
    @JsonProperty("name")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getName()
    {
        return m_object.getName();
    }

    /**
     * Retrieves the description of the object represented by this resource.
     * @return The object description.
     */
    @JsonProperty("description")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getDescription()
    {
        return m_object.getDescription();
    }

    /**
     * Retrieves a reference to the policy
     * @return The policy info resource.
     */
    @JsonProperty("policy")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PolicyMetadataResource getPolicyInfo()
    {
         // A fresh wrapper is built on every call and nothing is cached.
         return new PolicyMetadataResource(m_policy);
    }

    /**
     * Retrieves the title of the object represented by this resource.
     * @return The object title.
     */
    @JsonProperty("title")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getTitle()
    {
        return m_object.getTitle();
    }

    /**
     * Retrieves the asset assessment of the object represented by this resource.
     * @return The asset assessment.
     */
    @JsonProperty("assets")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PolicyItemAssetAssessmentResource getAssets()
    {
        // Returns null rather than the wrapper built in the constructor around a missing asset
        // assessment.
        if(m_object.getAssetAssessment() != null)
        {
            return m_assetAssessmentResource;
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the rules assessment of the object represented by this resource.
     * @return The rules assessment.
     */
    @JsonProperty("rules")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public PolicyRuleAssessmentResource getRulesAssessment()
    {
        // Same as getAssets: null rather than a wrapper around a missing rules assessment.
        if(m_object.getRulesAssessment() != null)
        {
            return m_rulesAssessmentResource;
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the remediation of the object represented by this resource.
     * @return The remediation link.
     */
    @JsonProperty("remediation")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public Link getRemediation()
    {
        // Only rules get a remediation link. Groups and any other type give null.
        if(PolicyItemType.RULE.equals(m_object.getItemType()))
        {
            // The raw item ID is cast to Long and rewrapped as a rule ID with the same number. A
            // non-Long ID fails with ClassCastException.
            PolicyRuleSurrogateID itemId  = new PolicyRuleSurrogateID((Long)m_object.getID().getID());
            // Targets the rule remediation endpoint under the parent policy's surrogate ID. The
            // cast is needed to reach withRel, and the rel text appears in the output.
            return ((URLVersionLinkBuilder) linkThat(invokes(PolicyRuleResourceController.class).getPolicyRuleRemediation(m_policy.getPolicySurrogateID(), itemId))).withRel("Policy rule remediation");
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the rationale of the object represented by this resource.
     * @return The rationale link.
     */
    @JsonProperty("rationale")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public Link getRationale()
    {
        // Rule-only, like remediation; keep the two branches in step.
        if(PolicyItemType.RULE.equals(m_object.getItemType()))
        {
            PolicyRuleSurrogateID itemId  = new PolicyRuleSurrogateID((Long)m_object.getID().getID());
            return ((URLVersionLinkBuilder) linkThat(invokes(PolicyRuleResourceController.class).getPolicyRuleRationale(m_policy.getPolicySurrogateID(), itemId))).withRel("Policy rule rationale");
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the children of the object represented by this resource.
     * @return The children link.
     */
    @JsonProperty("children")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @Supported(from=APIVersion.EXPERIMENTAL)
    public Link getChildren()
    {
        // Only groups get a children link, pointing at getPolicyGroupChildren in
        // PolicyItemResourceController.
        if(PolicyItemType.GROUP.equals(m_object.getItemType()))
        {
            PolicyGroupSurrogateID itemId  = new PolicyGroupSurrogateID((Long)m_object.getID().getID());
            return ((URLVersionLinkBuilder) linkThat(invokes(PolicyItemResourceController.class).getPolicyGroupChildren(m_policy.getPolicySurrogateID(), itemId))).withRel("Policy group children");
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the control mappings of the object represented by this resource.
     * @return The control mappings link.
     */
    @JsonProperty("controlMappings")
    @JsonView(APIViews.DetailsView.class)
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public Link getControlMappings()
    {
        if(PolicyItemType.RULE.equals(m_object.getItemType()))
        {
            PolicyRuleSurrogateID itemId  = new PolicyRuleSurrogateID((Long)m_object.getID().getID());
            // Shown only in the details view, unlike the other links. The third argument is passed
            // as null when building the link.
            return ((URLVersionLinkBuilder) linkThat(invokes(PolicyRuleResourceController.class).getPolicyRuleControls(m_policy.getPolicySurrogateID(), itemId,null))).withRel("Control mappings");
        }
        else
        {
            return null;
        }
    }

    /**
     * Retrieves the compliance status of the object represented by this resource.
     * @return The compliance status.
     */
    @JsonProperty("status")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public String getStatus()
    {
        // Like getAssets, gives null when the item has no asset assessment or it has no status.
        // The value is its locale code, not localized text.
        if(m_object.getAssetAssessment() == null || m_object.getAssetAssessment().getComplianceStatus() == null)
        {
            return null;
        }
        return m_object.getAssetAssessment().getComplianceStatus().getLocaleCode();
    }

    /**
     * Check whether object contains an override
     * @return true if a value was overridden, false otherwise.
     */
    @JsonProperty("hasOverride")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public boolean hasOverride()
    {
        return m_object.hasOverride();
    }

    /**
     * Check whether object is not scored
     * @return true if not scored, false otherwise.
     */
    @JsonProperty("isUnscored")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from=APIVersion.EXPERIMENTAL)
    public boolean isUnscored()
    {
        // Only the UNSCORED role counts. Any other role, or none, gives false.
        return PolicyRuleRoleCodeType.UNSCORED == m_object.getRole();

    }
}
