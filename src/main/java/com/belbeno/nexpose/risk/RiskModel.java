/*
 * JAXB-mapped description of a risk model: an id, name, description, display order and up to four
 * strategies, one each for vulnerabilities, services, assets and collections.
 */
package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name="RiskModel")
public class RiskModel
{
    @XmlAttribute(name="id", required=true)
    private String m_id;

    @XmlElement(name="name", required=true)
    private String m_name;

    /**
     * Element names here form the stored file format; renaming one would stop existing files from
     * loading that value.
     */
    @XmlElement(name="descripton", required=true)
    private String m_description;

    /**
     * The strategy fields are transient to JAXB and are bound through the annotated getters and
     * their setters instead, so each appears once in the XML.
     */
    @XmlTransient
    private VulnerabilityRiskStrategy m_vulnRiskStrategy;

    @XmlTransient
    private ServiceRiskStrategy m_svcRiskStrategy;

    @XmlTransient
    private AssetRiskStrategy m_assetRiskStrategy;

    @XmlTransient
    private CollectionRiskStrategy m_collRiskStrategy;
    
    /**
     * Because JAXB fills this field directly, an unmarshalled value bypasses setOrder; getOrder
     * therefore repeats the non-positive check.
     */
    @XmlElement(name="order", defaultValue="2147483647" )
    private int m_order = Integer.MAX_VALUE;

    public RiskModel() {}

    public RiskModel(String id, String name, String description)
    {
        this();
        m_id = id;
        m_name = name;
        m_description = description;
    }

    public String getID()
    {
        return m_id;
    }

    public String getName()
    {
        return m_name;
    }

    public String getDescription()
    {
        return m_description;
    }

    @XmlElement(name="VulnerabilityRiskStrategy")
    public VulnerabilityRiskStrategy getVulnerabilityStrategy()
    {
        return m_vulnRiskStrategy;
    }

    public void setVulnerabilityStrategy(VulnerabilityRiskStrategy strategy)
    {
        m_vulnRiskStrategy = strategy;
    }

    @XmlElement(name="ServiceRiskStrategy")
    public ServiceRiskStrategy getServiceStrategy()
    {
        return m_svcRiskStrategy;
    }

    public void setServiceStrategy(ServiceRiskStrategy strategy)
    {
        m_svcRiskStrategy = strategy;
    }

    @XmlElement(name="AssetRiskStrategy")
    public AssetRiskStrategy getAssetStrategy()
    {
        return m_assetRiskStrategy;
    }

    public void setAssetStrategy(AssetRiskStrategy strategy)
    {
        m_assetRiskStrategy = strategy;
    }

    @XmlElement(name="CollectionRiskStrategy")
    public CollectionRiskStrategy getCollectionStrategy()
    {
        return m_collRiskStrategy;
    }

    public void setCollectionStrategy(CollectionRiskStrategy strategy)
    {
        m_collRiskStrategy = strategy;
    }
    
    /**
     * Non-positive orders count as Integer.MAX_VALUE, which places such models last under
     * RiskModelComparator: a stored 0 or -3 reads as 2147483647.
     */
    public int getOrder()
    {
        if(m_order<=0)
        {
            return Integer.MAX_VALUE;
        }
        else
        {
            return m_order;
        }
    }
    
    /**
     * setOrder(5) stores 5, while setOrder(0) stores Integer.MAX_VALUE.
     */
    public void setOrder(int order)
    {
        if(order<=0)
        {
            m_order = Integer.MAX_VALUE;
        }
        else
        {
            m_order = order;
        }
    }
    
    
    
}
