/*
 * Exposes aggregate asset counts for policies as a JSON object typed "Asset". It gives the number
 * of assets with and without a policy and the number whose compliance went up or down. Each count
 * is read from the wrapped summary when it is called.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.belbeno.nex.domain.policy.PolicyAssetSummary;
import com.belbeno.spring.hateoas.resource.ComposedResource;

@JsonTypeName("Asset")
public class PolicyAssetSummaryResource extends ComposedResource<PolicyAssetSummary>
{
    public PolicyAssetSummaryResource(final PolicyAssetSummary policyAsset)
    {
        super(policyAsset);
    }

    @JsonProperty("assetsWithPolicy")
    public int getAssetsWithPolicy(){return m_object.getAssetsWithPolicy();}

    @JsonProperty("assetsWithoutPolicy")
    public int getAssetsWithoutPolicy(){return m_object.getAssetsWithoutPolicy();}

    /**
     * The JSON names differ from the summary's getter names: increased and decreased compliance
     * map to assetsWithIncreased and assetsWithDecreasedCompliance.
     */
    @JsonProperty("assetsWithIncreasedCompliance")
    public int getAssetsWithIncreasedCompliance(){return m_object.getIncreasedCompliance();}

    @JsonProperty("assetsWithDecreasedCompliance")
    public int getAssetsWithDecreasedCompliance(){return m_object.getDecreasedCompliance();}
}
