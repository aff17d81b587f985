/*
 * Composite criterion holding an ordered list of child criteria that subclasses read by index or
 * iterate.
 */
package com.belbeno.nexpose.risk;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElementRef;

public abstract class RiskCriteria extends RiskCriterion
{
    @XmlElementRef
    private List<RiskCriterion> m_riskCriteria;

    /**
     * Lazily cached isTemporal result, null until first computed. The cache is never cleared, so
     * it reflects the children present at the first call; an empty list yields false.
     */
    private Boolean m_isTemporal;

    protected RiskCriteria()
    {
        m_riskCriteria = new ArrayList<>();
    }

    public RiskCriterion getRiskCriterion(int index)
    {
        return m_riskCriteria.get(index);
    }

    public Iterable<RiskCriterion> riskCriteria()
    {
        return m_riskCriteria;
    }

    public void add(RiskCriterion riskCriterion)
    {
        m_riskCriteria.add(riskCriterion);
    }

    @Override
    public boolean isTemporal()
    {
        if (m_isTemporal != null)
        {
            return m_isTemporal;
        }
        m_isTemporal = false;
        for (RiskCriterion riskCriterion : riskCriteria())
        {
            if (riskCriterion.isTemporal())
            {
                m_isTemporal = true;
                break;
            }
        }
        return m_isTemporal;
    }
}
