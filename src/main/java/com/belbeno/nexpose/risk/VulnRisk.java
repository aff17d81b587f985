package com.belbeno.nexpose.risk;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;

/**
 * The stored risk score of a vulnerability, with its natural ID and, when read for an asset or
 * node, the number of its instances and its result status there.
 */
public class VulnRisk
{
    private final VulnerabilityID m_id;
    private final VulnerabilityNaturalID m_vulnerability;
    private final Float m_riskScore;
    private final int m_instances;
    private final String m_status;

    public VulnRisk(VulnerabilityID id, VulnerabilityNaturalID vulnerability, Float riskScore, int instances, String status)
    {
        m_id = id;
        m_vulnerability = vulnerability;
        m_riskScore = riskScore;
        m_instances = instances;
        m_status = status;
    }

    public VulnerabilityID getID()
    {
        return m_id;
    }

    public VulnerabilityNaturalID getVulnerability()
    {
        return m_vulnerability;
    }

    public Float getRiskScore()
    {
        return m_riskScore;
    }

    public int getInstances()
    {
        return m_instances;
    }

    public String getStatus()
    {
        return m_status;
    }
}
