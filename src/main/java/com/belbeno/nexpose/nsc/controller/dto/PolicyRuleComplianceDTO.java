/*
 * Wraps one identifiable policy rule and reads flattened report values from it, such as benchmark
 * name and version, policy ID, rule name and title, and pass, fail and compliance figures from its
 * asset assessment. Each getter carries a CSV column mapping with a name and an order; the orders
 * are 1 to 6, 8 and 9. The constructor checks every reference the getters follow, so later reads
 * need no null checks.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.spring.hateoas.resource.ComposedResource;

import java.util.Objects;

public class PolicyRuleComplianceDTO extends ComposedResource<IdentifiablePolicyRule> {
    public PolicyRuleComplianceDTO(IdentifiablePolicyRule rule) {
        // Each requireNonNull throws NullPointerException during construction, so a rule without
        // an ID, policy natural ID or assessment is rejected before any getter runs.
        this.m_object = Objects.requireNonNull(rule);
        Objects.requireNonNull(this.m_object.getID());
        Objects.requireNonNull(this.m_object.getID().getPolicyNaturalID());
        Objects.requireNonNull(this.m_object.getAssetAssessment());

    }

    @CSVColumnMapping(name="benchmark.name", order=1)
    public String getBenchmarkName() {
        return this.m_object.getID().getBenchmarkName();
    }
    
    @CSVColumnMapping(name="benchmark.version", order=2)
    public String getBenchmarkVersion() {
        return this.m_object.getID().getBenchmarkVersion();
    }

    @CSVColumnMapping(name="policy.name", order=3)
    public String getPolicyName() {
        // The policy.name column is filled from the policy ID of the natural ID, not from a
        // separate display name.
        return this.m_object.getID().getPolicyNaturalID().getPolicyID();
    }
    
    @CSVColumnMapping(name="rule.name", order=4)
    public String getRuleName() {
        return this.m_object.getName();
    }
    
    @CSVColumnMapping(name="rule.title", order=5)
    public String getTitle() {
        return this.m_object.getTitle();
    }

    // Assets for which the rule is not applicable are counted as passing.
    @CSVColumnMapping(name="assets.pass", order=6)
    public int getPass() {
        // With 3 not-applicable and 5 passed assets, this returns 8.
        return this.m_object.getAssetAssessment().getNotApplicable() + this.m_object.getAssetAssessment().getPassed();
    }

    @CSVColumnMapping(name="assets.fail", order=8)
    public int getFail() {
        return this.m_object.getAssetAssessment().getFailed();
    }

    @CSVColumnMapping(name="rule.compliance", order=9)
    public Double getCompliance() {
        return this.m_object.getAssetAssessment().getComplianceValue();
    }
}
