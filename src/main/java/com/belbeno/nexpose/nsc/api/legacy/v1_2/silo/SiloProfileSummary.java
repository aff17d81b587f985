package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that represents a summary of a silo profile.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileSummary extends SiloProfileData
{
    /**
     * Only the annotated getters are bound, since the access type is NONE. Each count starts at 0,
     * so a count never set is written as 0.
     */
    protected int m_licensedModulesCount;
    protected int m_globalScanTemplatesCount;
    protected int m_globalReportTemplatesCount;
    protected int m_globalScanEnginesCount;
    protected int m_restrictedReportSectionsCount;
    protected int m_restrictedReportFormatsCount;
    
    /**
     * The default constructor.
     */
    public SiloProfileSummary()
    {
        // Leaves every count at 0. This is the form the XML binder uses to create the object.
        super();
    }    

    /**
     * Constructs an object with the specified properties.
     * 
     * @param siloProfileId The silo profile ID.
     * @param name The silo profile name.
     * @param description The silo profile description.
     */
    public SiloProfileSummary(
            String siloProfileId,
            String name, 
            String description)
    {
        // Sets only the inherited identity fields. The counts stay 0 until their setters run.
        super(siloProfileId, name, description);
    }
    
    /**
     * @return The number of licensed modules.
     */
    @XmlAttribute(name="licensed-module-count", required=true)
    public int getLicensedModulesCount()
    {
        // The attribute names form the wire format. Renaming one breaks clients that read it, even
        // if the property name stays the same.
        return m_licensedModulesCount;
    }

    /**
     * Sets the number of licensed modules.
     * 
     * @param licensedModulesCount 
     *           The number of licensed modules.     
     */
    public void setLicensedModulesCount(
            int licensedModulesCount)
    {
        // No range check is made. A negative count is stored and written as given. The same holds
        // for every setter below.
        m_licensedModulesCount = licensedModulesCount;
    }
    
    /**
     * @return The number of global scan templates.
     */
    @XmlAttribute(name="global-scan-template-count", required=true)
    public int getGlobalScanTemplatesCount()
    {
        // An int is always present, so required=true never leaves this attribute out. A count
        // never set shows as 0, not as missing.
        return m_globalScanTemplatesCount;
    }


    /**
     * Sets the number of global scan templates.
     * 
     * @param globalScanTemplatesCount 
     *           The number of global scan templates.     
     */
    public void setGlobalScanTemplatesCount(
            int globalScanTemplatesCount)
    {
        m_globalScanTemplatesCount = globalScanTemplatesCount;
    }

    /**
     * @return The number of global report templates.
     */
    @XmlAttribute(name="global-report-template-count", required=true)
    public int getGlobalReportTemplatesCount()
    {
        return m_globalReportTemplatesCount;
    }


    /**
     * Sets the number of global report templates.
     * 
     * @param globalReportTemplatesCount 
     *           The number of global report templates.     
     */
    public void setGlobalReportTemplatesCount(
            int globalReportTemplatesCount)
    {
        m_globalReportTemplatesCount = globalReportTemplatesCount;
    }

    /**
     * @return The number of global scan engines.
     */
    @XmlAttribute(name="global-scan-engine-count", required=true)
    public int getGlobalScanEnginesCount()
    {
        return m_globalScanEnginesCount;
    }


    /**
     * Sets the number of global scan engines.
     * 
     * @param globalScanEnginesCount 
     *           The number of global scan engines.     
     */
    public void setGlobalScanEnginesCount(
            int globalScanEnginesCount)
    {
        m_globalScanEnginesCount = globalScanEnginesCount;
    }

    /**
     * @return The number of restricted report sections.
     */
    @XmlAttribute(name="restricted-report-section-count", required=true)
    public int getRestrictedReportSectionsCount()
    {
        return m_restrictedReportSectionsCount;
    }

    /**
     * Sets the number of restricted report sections.
     * 
     * @param restrictedReportSectionsCount 
     *           The number of restricted report sections.     
     */
    public void setRestrictedReportSectionsCount(
            int restrictedReportSectionsCount)
    {
        m_restrictedReportSectionsCount = restrictedReportSectionsCount;
    }

    /**
     * @return The number of restricted report formats.
     */
    @XmlAttribute(name="restricted-report-format-count", required=true)
    public int getRestrictedReportFormatsCount()
    {
        // This is the last of six counts. Any new count needs both an annotated getter and a
        // setter to round-trip.
        return m_restrictedReportFormatsCount;
    }

    /**
     * Sets the number of restricted report formats.
     * 
     * @param restrictedReportFormatsCount 
     *           The number of restricted report formats.     
     */
    public void setRestrictedReportFormatsCount(
            int restrictedReportFormatsCount)
    {
        m_restrictedReportFormatsCount = restrictedReportFormatsCount;
    }
}
