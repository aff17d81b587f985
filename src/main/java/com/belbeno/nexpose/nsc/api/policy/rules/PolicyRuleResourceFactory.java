/*
 * Creates PolicyRuleResource objects for one policy: it holds that policy's metadata and benchmark
 * metadata and passes them, with the link builder factory, into every resource it creates.
 * PolicyRuleResourceFactoryBuilder makes filled instances through the three-argument constructor,
 * and callers then call newInstance once per rule with a self-link builder.
 */
package com.belbeno.nexpose.nsc.api.policy.rules;

import com.belbeno.contracts.Contracts;
import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nex.domain.policy.IPolicyBenchmarkMetadata;
import com.belbeno.nex.domain.policy.IPolicyMetadata;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nexpose.nsc.api.APIIdentifiableResourceFactory;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.spring.hateoas.link.entity.ISelfLinkBuilder;
import com.belbeno.spring.hateoas.version.link.url.URLVersionLinkBuilderFactory;

import org.springframework.stereotype.Component;

@Component
public class PolicyRuleResourceFactory extends APIIdentifiableResourceFactory<PolicyRuleResource, IdentifiablePolicyRule, PolicyRuleNaturalID> {

    /**
     * Set only by the three-argument constructor and not changed after.
     */
    private IPolicyMetadata          m_policy;
    private IPolicyBenchmarkMetadata m_policyBenchmark;

    /**
     * Leaves both metadata fields and the inherited link builder factory unset.
     */
    public PolicyRuleResourceFactory() {
    }

    public PolicyRuleResourceFactory(
            IPolicyMetadata policyMetadata,
            IPolicyBenchmarkMetadata benchmarkMetadata,
            URLVersionLinkBuilderFactory<APIVersion> factory) {

        // Each argument passes through Contracts.nonNullValue with a label naming it, and the
        // returned value is stored; the link builder factory goes into a field declared in
        // APIIdentifiableResourceFactory.
        this.m_policy = Contracts.nonNullValue(policyMetadata, "Policy Metadata Resource");
        this.m_policyBenchmark = Contracts.nonNullValue(benchmarkMetadata, "Policy Benchmark Metadata Resource");
        this.m_linkBuilderFactory = Contracts.nonNullValue(factory, "Link Builder Factory");
    }

    @Override
    public PolicyRuleResource newInstance(IdentifiablePolicyRule identifiable, ISelfLinkBuilder<IdentifiablePolicyRule> builder) {
        // Every resource from one factory shares the same policy and benchmark metadata objects.
        return new PolicyRuleResource(identifiable, builder, m_linkBuilderFactory, m_policy, m_policyBenchmark);
    }
}
