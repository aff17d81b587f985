package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Factor yielding the severity of the vulnerability.
 */
@XmlRootElement(name="vulnSeverity")
public class VulnSeverityRiskFactor extends VulnerabilityRiskFactor
{
    @Override
    protected float calculateRisk(RiskUpdateContext riskUpdateContext, VulnerabilityRiskContext vulnCtx)
    {
        return vulnCtx.getVulnerability().getVulnerabilitySeverity();
    }
}
