package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Calculates the risk associated to the {@link PCISeverity} of the vulnerability
 */
@XmlRootElement(name = "pciv20Severity")
public class PCIv20SeverityRiskFactor extends VulnerabilityRiskFactor
{
    /**
     * Scores the same as the v1.1 factor; only the XML element name pciv20Severity differs.
     */
    @Override
    protected float calculateRisk(RiskUpdateContext context, VulnerabilityRiskContext vulnerabilityRiskContext)
    {
        return vulnerabilityRiskContext.getVulnerability().getPCISeverity();
    }
}
