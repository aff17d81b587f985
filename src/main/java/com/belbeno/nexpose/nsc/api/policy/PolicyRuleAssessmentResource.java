/*
 * Exposes a PolicyRuleAssessment's rule tallies as four read-only JSON fields shown in both
 * summary and details views, each getter reading straight from the wrapped assessment.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.results.PolicyRuleAssessment;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.rest.json.ReadOnly;

/**
 * Constructed from the assessment alone, with no self-link builder or link factory.
 */
public class PolicyRuleAssessmentResource extends ComposedResource<PolicyRuleAssessment>
{
    public PolicyRuleAssessmentResource(final PolicyRuleAssessment assessment)
    {
        super(assessment);
    }

    @JsonProperty("total")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getTotal()
    {
        // The assessment reports this total; it is not summed here from the three counts below.
        return m_object.getTotal();
    }

    @JsonProperty("totalPassed")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getPassed()
    {
        // Serialized as totalPassed, because clients see the @JsonProperty names rather than the
        // getter names; the other counts follow the same total prefix.
        return m_object.getPassed();
    }

    @JsonProperty("totalFailed")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getFailed()
    {
        return m_object.getFailed();
    }

    @JsonProperty("totalNotApplicable")
    @JsonView({ APIViews.SummaryView.class, APIViews.DetailsView.class })
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNotApplicable()
    {
        return m_object.getNotApplicable();
    }
}
