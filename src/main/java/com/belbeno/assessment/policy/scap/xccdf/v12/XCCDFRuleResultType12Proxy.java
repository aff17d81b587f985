package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.XCCDFComplexCheck12Proxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFOverrideTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.ComplexCheckType;
import com.belbeno.model.scap.jaxb.xccdf12.IdentType;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;
import com.belbeno.model.scap.jaxb.xccdf12.RuleResultType;

import java.math.BigDecimal;

/**
 * A new XCCDF 1.2 rule result, filled through the proxy interface.
 */
public class XCCDFRuleResultType12Proxy implements IXCCDFRuleResultTypeProxy<RuleResultType> {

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
     * Copies the version and the identifiers of a rule of an XCCDF 1.2 benchmark.
     */
    @Override
    public void setMetaData(IXCCDFRuleItemProxy rule) {
        if (!(rule instanceof XCCDFBenchmark12Proxy.RuleProxy)) {
            return;
        }
        Rule source = ((XCCDFBenchmark12Proxy.RuleProxy) rule).getProxiedItem();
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
     * Adds the complex check of the rule with its operators and checks, their contents in the
     * content file; a check that is no XCCDF 1.2 complex check becomes one check that refers to
     * each of its contents.
     */
    @Override
    public void addComplexCheck(String system, String href, IXCCDFCheckProxy complexCheck) {
        if (complexCheck instanceof XCCDFComplexCheck12Proxy) {
            m_ruleResult.setComplexCheck(copy(((XCCDFComplexCheck12Proxy) complexCheck).getProxiedItem(), system, href));
            return;
        }
        CheckType check = new CheckType();
        check.setSystem(system);
        check.setNegate(complexCheck.getNegate() ? Boolean.TRUE : null);
        for (Pair<String, String> reference : complexCheck.getCheckContentReferences()) {
            check.getCheckContentReves().add(reference(href, reference.getB()));
        }
        m_ruleResult.getChecks().add(check);
    }

    private static ComplexCheckType copy(ComplexCheckType complexCheck, String system, String href) {
        ComplexCheckType copy = new ComplexCheckType();
        copy.setOperator(complexCheck.getOperator());
        copy.setNegate(complexCheck.isNegate() ? Boolean.TRUE : null);
        for (Object item : complexCheck.getChecksAndComplexChecks()) {
            if (item instanceof ComplexCheckType) {
                copy.getChecksAndComplexChecks().add(copy((ComplexCheckType) item, system, href));
            } else if (item instanceof CheckType) {
                CheckType check = new CheckType();
                check.setSystem(system);
                check.setNegate(((CheckType) item).isNegate() ? Boolean.TRUE : null);
                check.setSelector(((CheckType) item).getSelector());
                for (CheckContentRefType reference : ((CheckType) item).getCheckContentReves()) {
                    check.getCheckContentReves().add(reference(href, reference.getName()));
                }
                copy.getChecksAndComplexChecks().add(check);
            }
        }
        return copy;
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
