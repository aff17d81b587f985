package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.PolicySummary;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.rest.json.ReadOnly;

/**
 * Representation of a wrapper around some summary values of the policies.
 * <p/>
 * Objects of this class wrap a instance of the {@link PolicySummary} but with the JSON output
 * - takes into account the @ReadOnly attribute (Note how we don't set them with their setters)
 *
 */
public class PolicySummaryResource extends ComposedResource<PolicySummary>
{
    /**
     * Every property is read-only and appears in both the summary and details views. The values
     * are only read from the wrapped summary, never set.
     */
    public PolicySummaryResource(PolicySummary policySummary)
    {
        super(policySummary);
    }

    @JsonProperty("overallCompliance")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public float getOverallCompliance()
    {
        return m_object.getOverallCompliance();
    }

    @JsonProperty("scannedPolicies")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getScannedPolicies()
    {
        return m_object.getScannedPolicies();
    }

    @JsonProperty("numberOfPolicies")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNumberOfPolicies()
    {
        // Exposed as "numberOfPolicies", but the value comes from the summary's policy count.
        return m_object.getPolicyCount();
    }

    /**
     * These two counts give the number of policies whose compliance went up or down.
     */
    @JsonProperty("increasedCompliance")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNumberOfPoliciesWithIncreasedCompliance()
    {
        return m_object.getIncreasedCompliance();
    }

    @JsonProperty("decreasedCompliance")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNumberOfPoliciesWithDecreasedCompliance()
    {
        return m_object.getDecreasedCompliance();
    }
}
