/*
 * Wraps one AssetPolicyRule as a composed resource whose annotated getters become CSV columns,
 * ordered 1 to 7 from asset IP through benchmark, policy and rule to compliance status. The
 * constructor rejects a null rule, IP, rule ID or policy natural ID up front with
 * NullPointerException. Each getter then reads straight from the wrapped object.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.nexpose.policy.AssetPolicyRule;
import com.belbeno.spring.hateoas.resource.ComposedResource;

import java.util.Objects;

public class AssetPolicyRuleComplianceDTO  extends ComposedResource<AssetPolicyRule> {
    public AssetPolicyRuleComplianceDTO(AssetPolicyRule object) {
            super();
            
            m_object = Objects.requireNonNull(object);
            Objects.requireNonNull( m_object.getIP() );
            Objects.requireNonNull( m_object.getRule() );
            Objects.requireNonNull( m_object.getRule().getID() );
            // The rule ID must be a PolicyRuleNaturalID with a policy natural ID; any other ID
            // type fails the cast here, at construction, rather than when a column is read.
            Objects.requireNonNull( ((PolicyRuleNaturalID) m_object.getRule().getID()).getPolicyNaturalID() );
    }
    
    @CSVColumnMapping(name="asset.ip", order=1)
    public String getIP() {
            return m_object.getIP();
    }
    
    @CSVColumnMapping(name="benchmark.name", order=2)
    public String getBenchmarkName() {
            PolicyRuleNaturalID ruleNid = (PolicyRuleNaturalID) m_object.getRule().getID();
            return ruleNid.getBenchmarkName();
    }

    @CSVColumnMapping(name="benchmark.version", order=3)
    public String getBenchmarkVersion() {
            PolicyRuleNaturalID ruleNid = (PolicyRuleNaturalID) m_object.getRule().getID();
            return ruleNid.getBenchmarkVersion();
    }

    @CSVColumnMapping(name="policy.name", order=4)
    public String getPolicyName() {
            PolicyRuleNaturalID ruleNid = (PolicyRuleNaturalID) m_object.getRule().getID();
            // The policy.name column is filled with the policy ID taken from the natural ID.
            return ruleNid.getPolicyNaturalID().getPolicyID();
    }

    @CSVColumnMapping(name="rule.name", order=5)
    public String getRuleName() {
            return m_object.getRule().getName();
    }

    @CSVColumnMapping(name="rule.title", order=6)
    public String getTitle() {
            return m_object.getRule().getTitle();
    }

    @CSVColumnMapping(name="rule.status", order=7)
    public String getPass() {
    		// The status column holds the code of the rule's asset-assessment compliance status.
    		return m_object.getRule().getAssetAssessment().getComplianceStatus().getCode();
    }
}
