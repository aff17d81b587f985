package com.belbeno.nexpose.risk;

/**
 * Simple datastructure for handling risk scores for network services.
 * 
 * The service type is a display name for the service and the risk weight
 * is the static risk score applied to it.
 */
public class ServiceRisk
{
    /**
     * Immutable row of the service risk query; the weight is the stored score that
     * ServiceRiskStrategy compares against before writing.
     */
    private int m_svcID;
    private String m_svcType;
    private float m_riskweight;
    /**
     * Protocol and port are carried here but not placed in ServiceRiskContext.
     */
    private short m_protocol;
    private int m_port;
    
    public ServiceRisk( int svcID, String svcType, float riskweight, short protocol, int port )
    {
        m_svcID     = svcID;
        m_svcType   = svcType;
        m_riskweight = riskweight;
        m_protocol   = protocol;
        m_port       = port;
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
    
    public short getProtocol()
    {
        return m_protocol;
    }
    
    public int getPort()
    {
        return m_port;
    }
}
