package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Calculates the risk associated to the {@link PCISeverity} of the vulnerability
 */
@XmlRootElement(name = "pciv11Severity")
public class PCIv11SeverityRiskFactor extends VulnerabilityRiskFactor
{
    /**
     * Scores a vulnerability by its PCI severity, returned unscaled as the raw risk.
     */
    @Override
    protected float calculateRisk(RiskUpdateContext context, VulnerabilityRiskContext vulnerabilityRiskContext)
    {
        return vulnerabilityRiskContext.getVulnerability().getPCISeverity();
    }
}
