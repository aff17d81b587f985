package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Factor yielding the product of the values that the value map gives the six CVSS v2 base metrics
 * of the vulnerability, each keyed as in the vector ("AV:N", "C:P", ...); the map's default for a
 * vulnerability without a CVSS vector.
 */
@XmlRootElement(name="cvssBaseVector")
public class CVSSBaseVectorRiskFactor extends VulnerabilityRiskFactor
{
    /** The CVSS v2 base metrics, in the order of the vulnerability's matrix. */
    private static final String[] METRICS = { "AV", "AC", "Au", "C", "I", "A" };

    @XmlElement(name="valueMap", required=true)
    private ValueMap m_valueMap;

    /**
     * Used by JAXB.
     */
    public CVSSBaseVectorRiskFactor()
    {
    }

    public CVSSBaseVectorRiskFactor(ValueMap valueMap)
    {
        m_valueMap = valueMap;
    }

    @Override
    protected float calculateRisk(RiskUpdateContext riskUpdateContext, VulnerabilityRiskContext vulnCtx)
    {
        String[] matrix = vulnCtx.getVulnerability().getCVSSMatrix();
        if (matrix == null)
            return m_valueMap.getDefault();
        float result = 1;
        for (int i = 0; i < METRICS.length && i < matrix.length; i++)
            result *= m_valueMap.getMapValue(METRICS[i] + ":" + matrix[i]);
        return result;
    }
}
