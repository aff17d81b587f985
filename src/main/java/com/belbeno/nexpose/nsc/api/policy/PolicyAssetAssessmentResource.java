/*
 * Exposes the pass, fail and not-applicable counts of a policy's asset assessment as read-only
 * JSON fields. Every field appears in both the summary and the details views and is supported from
 * the experimental API version onward. Each getter reads the value from the wrapped assessment
 * when it is called.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.spring.hateoas.resource.ComposedResource;
import com.belbeno.spring.rest.json.ReadOnly;

public class PolicyAssetAssessmentResource extends ComposedResource<PolicyAssetAssessment>
{
    public PolicyAssetAssessmentResource(PolicyAssetAssessment object)
    {
        super(object);
    }

    /**
     * The total is read from the assessment as it stands and is not computed here from the other
     * three counts.
     */
    @JsonProperty("total")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getTotal() {return this.m_object.getTotal();}

    @JsonProperty("totalPassed")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getPassed(){return this.m_object.getPassed();}

    @JsonProperty("totalFailed")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getFailed(){return this.m_object.getFailed();}

    @JsonProperty("totalNotApplicable")
    @JsonView({APIViews.SummaryView.class, APIViews.DetailsView.class})
    @ReadOnly
    @Supported(from = APIVersion.EXPERIMENTAL)
    public int getNotApplicable(){return this.m_object.getNotApplicable();}
}
