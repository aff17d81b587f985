package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that is used to represent a silo summary.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloSummary extends SiloData
{
    protected SiloLicenseSummary m_licenseSummary;
    
    /**
     * The default constructor.
     */
    public SiloSummary()
    {
        super();
        // An empty license summary keeps the required element and the non-null getter valid for
        // objects the binder creates.
        m_licenseSummary = new SiloLicenseSummary(); 
    }    
    
    /**
     * Constructor that sets all properties.
     * 
     * @param siloId The silo ID.
     * @param name The name.
     * @param description The description.
     * @param tenant The tenant.
     * @param licenseSummary The silo license summary. May not be <CODE>null</CODE>.
     */
    public SiloSummary(
        String siloId,
        String name, 
        String description,
        String tenant,
        SiloLicenseSummary licenseSummary)
    {
        super(siloId,name, description, tenant);
        
        // Goes through the setter so a null license summary is refused at construction too.
        setLicenseSummary(licenseSummary);
    }
    
    /**
     * This element is required. Both constructors and the setter ensure the field is never null.
     */
    @XmlElement(name = "LicenseSummary", required = true)
    public SiloLicenseSummary getLicenseSummary()
    {
        return m_licenseSummary;
    }

    /**
     * Sets the silo license summary.
     * 
     * @param licenseSummary The silo license summary. May not be <CODE>null</CODE>.
     */
    public void setLicenseSummary(SiloLicenseSummary licenseSummary)
    {
        if (licenseSummary == null)
        {
            throw new IllegalArgumentException(
                    "The silo license summary must be specified.");
        }        
        
        m_licenseSummary = licenseSummary;
    }
}
