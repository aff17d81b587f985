package com.belbeno.assessment.policy.scap.xccdf;

import java.math.BigDecimal;

/**
 * The result of a rule in an XCCDF test result.
 *
 * @param <T> the type of the rule result of the schema
 */
public interface IXCCDFRuleResultTypeProxy<T> {

    T getProxiedItem();

    void setRuleID(String ruleID);

    /**
     * Sets the result from its XCCDF name, such as "pass" or "fail".
     */
    void setResultStatus(String result);

    /**
     * @param severity the severity, of the severity type of either schema
     */
    void setRuleSeverity(Object severity);

    void setRuleWeight(BigDecimal weight);

    /**
     * @param role the role, of the role type of either schema
     */
    void setRuleRole(Object role);

    /**
     * Copies the version and the identifiers of the rule into the result.
     */
    void setMetaData(IXCCDFRuleItemProxy rule);

    /**
     * Adds a check that refers to one definition of a content file.
     */
    void addCheck(String system, String href, String name, Boolean negate, String selector);

    /**
     * Adds the complex check of the rule, its checks referring to the content file.
     */
    void addComplexCheck(String system, String href, IXCCDFCheckProxy complexCheck);

    void addOverrideTypeProxy(IXCCDFOverrideTypeProxy<?> override);
}
