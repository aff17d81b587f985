package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Simple risk score contribution independent of the time basis, system
 * state, or context of the factor.
 */

@XmlRootElement(name="static")
public class StaticRiskFactor extends RiskFactor
{
    @XmlElement(name="value", required=true)
    private float m_riskValue;
    
    /**
     * Used by JAXB; the value stays 0 unless the required value element is unmarshalled.
     */
    public StaticRiskFactor()
    {
    }
    
    public StaticRiskFactor(float riskValue)
    {
        m_riskValue = riskValue;
    }
    
    public float getRiskValue()
    {
        return m_riskValue;
    }
    
    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        return m_riskValue;
    }
}
