package com.belbeno.nexpose.risk;

/**
 * This simple record class ensures that all the information
 * necessary to evaluate the updates to service risk scores
 * is present in a single instance.
 */
public class ServiceRiskContext extends RiskContext
{
    private int m_svcID;
    private String m_svcType;
    private float m_riskweight;
    
    /**
     * Overwrites all three fields in place; the one instance per update context is reused for
     * every service scored.
     */
    public void setService( int svcID, String svcType, float riskWeight )
    {
        m_svcID     = svcID;
        m_svcType   = svcType;
        m_riskweight = riskWeight;
    }
    
    public int getID()
    {
        return m_svcID;
    }
    
    public String getType()
    {
        return m_svcType;
    }
    
    public float getRiskWeight()
    {
        return m_riskweight;
    }
}
