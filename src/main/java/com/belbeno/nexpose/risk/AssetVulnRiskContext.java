package com.belbeno.nexpose.risk;

import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nexpose.plugin.Vulnerability;

/**
 * A vulnerability found on an asset, with its risk score and the number of its instances on the
 * asset.
 */
public class AssetVulnRiskContext extends VulnerabilityRiskContext
{
    private int m_instances;
    private String m_instanceDetails;

    public void setVulnerability(VulnerabilityID vulnID, Vulnerability vulnerability, float riskScore, int instances,
            String instanceDetails)
    {
        setVulnerability(vulnID, vulnerability, riskScore);
        m_instances = instances;
        m_instanceDetails = instanceDetails;
    }

    public int getInstances()
    {
        return m_instances;
    }

    public String getInstanceDetails()
    {
        return m_instanceDetails;
    }
}
