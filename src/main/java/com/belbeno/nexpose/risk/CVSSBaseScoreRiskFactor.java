package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Factor yielding the CVSS base score of the vulnerability.
 */
@XmlRootElement(name="cvssBaseScore")
public class CVSSBaseScoreRiskFactor extends VulnerabilityRiskFactor
{
    @Override
    protected float calculateRisk(RiskUpdateContext riskUpdateContext, VulnerabilityRiskContext vulnCtx)
    {
        return (float) vulnCtx.getVulnerability().getCVSSScore();
    }
}
