/*
 * Holds the risk criterion that a strategy evaluates and reports whether the strategy is temporal
 * by asking that criterion; JAXB fills the field through @XmlElementRef.
 */
package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlElementRef;

/**
 * Base class for all risk score updating strategies.
 */
public abstract class RiskStrategy
{
    @XmlElementRef
    protected RiskCriterion m_riskCriterion;
    
    public RiskStrategy(RiskCriterion riskCriterion)
    {
        this();
        m_riskCriterion = riskCriterion;
    }
    
    public RiskCriterion getRiskCriterion()
    {
        return m_riskCriterion;
    }
    
    public boolean isTemporal()
    {
        return m_riskCriterion.isTemporal();
    }
    
    protected RiskStrategy()
    {
    }
}
