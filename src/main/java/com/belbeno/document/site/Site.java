package com.belbeno.document.site;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A site's configuration.
 */
public class Site
{
    private String m_scanEngineKey;
    private String m_scanTemplateKey;
    private Set<BlackoutSchedule> m_blackoutSchedules = new LinkedHashSet<>();
    private Set<ScanSchedule> m_scanSchedules = new LinkedHashSet<>();
    private String m_name;
    private Boolean m_dynamic;
    private Boolean m_autoEngineSelectionEnable;
    private Double m_riskFactor;

    public String getScanEngineKey()
    {
        return m_scanEngineKey;
    }

    public void setScanEngineKey(String scanEngineKey)
    {
        m_scanEngineKey = scanEngineKey;
    }

    public Site withScanEngineKey(String scanEngineKey)
    {
        m_scanEngineKey = scanEngineKey;
        return this;
    }

    public String getScanTemplateKey()
    {
        return m_scanTemplateKey;
    }

    public void setScanTemplateKey(String scanTemplateKey)
    {
        m_scanTemplateKey = scanTemplateKey;
    }

    public Site withScanTemplateKey(String scanTemplateKey)
    {
        m_scanTemplateKey = scanTemplateKey;
        return this;
    }

    public Set<BlackoutSchedule> getBlackoutSchedules()
    {
        return m_blackoutSchedules;
    }

    public void setBlackoutSchedules(Set<BlackoutSchedule> blackoutSchedules)
    {
        m_blackoutSchedules = blackoutSchedules;
    }

    public Site withBlackoutSchedules(Set<BlackoutSchedule> blackoutSchedules)
    {
        m_blackoutSchedules = blackoutSchedules;
        return this;
    }

    public Set<ScanSchedule> getScanSchedules()
    {
        return m_scanSchedules;
    }

    public void setScanSchedules(Set<ScanSchedule> scanSchedules)
    {
        m_scanSchedules = scanSchedules;
    }

    public Site withScanSchedules(Set<ScanSchedule> scanSchedules)
    {
        m_scanSchedules = scanSchedules;
        return this;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public Site withName(String name)
    {
        m_name = name;
        return this;
    }

    public Boolean getDynamic()
    {
        return m_dynamic;
    }

    public void setDynamic(Boolean dynamic)
    {
        m_dynamic = dynamic;
    }

    public Site withDynamic(Boolean dynamic)
    {
        m_dynamic = dynamic;
        return this;
    }

    public Boolean getAutoEngineSelectionEnable()
    {
        return m_autoEngineSelectionEnable;
    }

    public void setAutoEngineSelectionEnable(Boolean autoEngineSelectionEnable)
    {
        m_autoEngineSelectionEnable = autoEngineSelectionEnable;
    }

    public Site withAutoEngineSelectionEnable(Boolean autoEngineSelectionEnable)
    {
        m_autoEngineSelectionEnable = autoEngineSelectionEnable;
        return this;
    }

    public Double getRiskFactor()
    {
        return m_riskFactor;
    }

    public void setRiskFactor(Double riskFactor)
    {
        m_riskFactor = riskFactor;
    }

    public Site withRiskFactor(Double riskFactor)
    {
        m_riskFactor = riskFactor;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Site other = (Site)object;
        return Objects.equals(m_scanEngineKey, other.m_scanEngineKey) && Objects.equals(m_scanTemplateKey, other.m_scanTemplateKey) && Objects.equals(m_blackoutSchedules, other.m_blackoutSchedules) && Objects.equals(m_scanSchedules, other.m_scanSchedules) && Objects.equals(m_name, other.m_name) && Objects.equals(m_dynamic, other.m_dynamic) && Objects.equals(m_autoEngineSelectionEnable, other.m_autoEngineSelectionEnable) && Objects.equals(m_riskFactor, other.m_riskFactor);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_scanEngineKey, m_scanTemplateKey, m_blackoutSchedules, m_scanSchedules, m_name, m_dynamic, m_autoEngineSelectionEnable, m_riskFactor);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "scanEngineKey=" + m_scanEngineKey + ", " + "scanTemplateKey=" + m_scanTemplateKey + ", " + "blackoutSchedules=" + m_blackoutSchedules + ", " + "scanSchedules=" + m_scanSchedules + ", " + "name=" + m_name + ", " + "dynamic=" + m_dynamic + ", " + "autoEngineSelectionEnable=" + m_autoEngineSelectionEnable + ", " + "riskFactor=" + m_riskFactor + "]";
    }
}
