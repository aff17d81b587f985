package com.belbeno.assessment.policy.scap.xccdf.v114;

import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf114.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf114.CheckType;
import com.belbeno.model.scap.jaxb.xccdf114.IdentType;
import com.belbeno.model.scap.jaxb.xccdf114.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf114.Rule;
import com.belbeno.model.scap.jaxb.xccdf114.RuleResultType;

import java.math.BigDecimal;

/**
 * A new XCCDF 1.1.4 rule result, filled through the proxy interface.
 */
public class XCCDFRuleResultType114Proxy implements IXCCDFRuleResultTypeProxy<RuleResultType> {

    private final RuleResultType m_ruleResult = new RuleResultType();

    @Override
    public RuleResultType getProxiedItem() {
        return m_ruleResult;
    }

    @Override
    public void setRuleID(String ruleID) {
        m_ruleResult.setIdref(ruleID);
    }

    @Override
    public void setResultStatus(String result) {
        m_ruleResult.setResult(result);
    }

    @Override
    public void setRuleSeverity(Object severity) {
        m_ruleResult.setSeverity(severity == null ? null : severity.toString());
    }

    @Override
    public void setRuleWeight(BigDecimal weight) {
        m_ruleResult.setWeight(weight);
    }

    @Override
    public void setRuleRole(Object role) {
        m_ruleResult.setRole(role == null ? null : role.toString());
    }

    /**
     * Copies the version and the identifiers of a rule of an XCCDF 1.1.4 benchmark.
     */
    @Override
    public void setMetaData(IXCCDFRuleItemProxy rule) {
        if (!(rule instanceof XCCDFBenchmark114Proxy.RuleProxy)) {
            return;
        }
        Rule source = ((XCCDFBenchmark114Proxy.RuleProxy) rule).getProxiedItem();
        if (source.getVersion() != null) {
            m_ruleResult.setVersion(source.getVersion().getValue());
        }
        for (IdentType ident : source.getIdents()) {
            IdentType copy = new IdentType();
            copy.setSystem(ident.getSystem());
            copy.setValue(ident.getValue());
            m_ruleResult.getIdents().add(copy);
        }
    }

    @Override
    public void addCheck(String system, String href, String name, Boolean negate, String selector) {
        CheckType check = new CheckType();
        check.setSystem(system);
        check.setNegate(negate);
        check.setSelector(selector);
        check.getCheckContentReves().add(reference(href, name));
        m_ruleResult.getChecks().add(check);
    }

    /**
     * Adds one check that refers to each content of the complex check in the content file: a
     * rule result of XCCDF 1.1.4 has no complex checks.
     */
    @Override
    public void addComplexCheck(String system, String href, IXCCDFCheckProxy complexCheck) {
        CheckType check = new CheckType();
        check.setSystem(system);
        check.setNegate(complexCheck.getNegate() ? Boolean.TRUE : null);
        for (Pair<String, String> reference : complexCheck.getCheckContentReferences()) {
            check.getCheckContentReves().add(reference(href, reference.getB()));
        }
        m_ruleResult.getChecks().add(check);
    }

    private static CheckContentRefType reference(String href, String name) {
        CheckContentRefType reference = new CheckContentRefType();
        reference.setHref(href);
        reference.setName(name);
        return reference;
    }

    @Override
    public void addOverrideTypeProxy(IXCCDFOverrideTypeProxy<?> override) {
        m_ruleResult.getOverrides().add((OverrideType) override.getProxiedItem());
    }
}
