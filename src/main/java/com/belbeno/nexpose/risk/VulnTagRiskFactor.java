package com.belbeno.nexpose.risk;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Factor yielding the greatest value that the value map gives the tags (categories) of the
 * vulnerability; the map's default for a vulnerability without tags.
 */
@XmlRootElement(name="vulnTag")
public class VulnTagRiskFactor extends VulnerabilityRiskFactor
{
    @XmlElement(name="valueMap", required=true)
    private ValueMap m_valueMap;

    /**
     * Used by JAXB.
     */
    public VulnTagRiskFactor()
    {
    }

    public VulnTagRiskFactor(ValueMap valueMap)
    {
        m_valueMap = valueMap;
    }

    @Override
    protected float calculateRisk(RiskUpdateContext riskUpdateContext, VulnerabilityRiskContext vulnCtx)
    {
        Iterator<String> tags = vulnCtx.getVulnerability().getTags();
        if (!tags.hasNext())
            return m_valueMap.getDefault();
        float result = m_valueMap.getMapValue(tags.next());
        while (tags.hasNext())
            result = Math.max(result, m_valueMap.getMapValue(tags.next()));
        return result;
    }
}
