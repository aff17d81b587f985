package com.belbeno.assessment.policy.scap.xccdf;

import com.belbeno.assessment.policy.scap.cce.CCESystemType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

/**
 * A rule of an XCCDF benchmark.
 */
public interface IXCCDFRuleItemProxy extends IXCCDFItemProxy {

    /**
     * @return the role of the rule, of the schema's role type
     */
    Object getRole();

    BigDecimal getWeight();

    /**
     * @return the severity of the rule, of the schema's severity type
     */
    Object getSeverity();

    /**
     * @return the complex check of the rule, of the schema's type, null if it has none
     */
    Object getComplexCheck();

    /**
     * @return the simple checks of the rule
     */
    List<IXCCDFCheckProxy> getCheckProxies();

    /**
     * @return the identifiers that the rule has in the system
     */
    Set<String> getIdentTypeValues(CCESystemType system);
}
