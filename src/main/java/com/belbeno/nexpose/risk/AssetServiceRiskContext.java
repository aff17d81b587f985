package com.belbeno.nexpose.risk;

/**
 * A service found on an asset: its port, protocol and risk score.
 */
public class AssetServiceRiskContext extends RiskContext
{
    private int m_port;
    private String m_protocol;
    private float m_riskScore;

    public void setService(int port, String protocol, float riskScore)
    {
        m_port = port;
        m_protocol = protocol;
        m_riskScore = riskScore;
    }

    public int getPort()
    {
        return m_port;
    }

    public String getProtocol()
    {
        return m_protocol;
    }

    public float getRiskScore()
    {
        return m_riskScore;
    }
}
