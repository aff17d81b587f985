package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The class that represents a list of silo summaries.
 *
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloSummaries
{
    protected List<SiloSummary> m_siloSummaries;

    /**
     * The default constructor.
     */
    public SiloSummaries()
    {
        // Starting with an empty list keeps the getter non-null and lets addSiloSummary work
        // before any setter call.
        m_siloSummaries = new ArrayList<SiloSummary>();
    }
    
    /**
     * @return The silo summaries. Will not be null. May be empty.
     */
    @XmlElement(name= "SiloSummary")
    public List<SiloSummary> getSiloSummaries()
    {
        // Returns the live list, so changes made by the caller show up in this object.
        return m_siloSummaries;
    }

    /**
     * Sets the silo summaries.
     * 
     * @param siloSummaries The silo summaries. May not be <CODE>null</CODE>.
     */
    public void setSiloSummaries(List<SiloSummary> siloSummaries)
    {
        if (siloSummaries == null)
        {
            throw new IllegalArgumentException(
                    "The silo summaries must be specified.");
        }
        
        // Stores the given list itself, not a copy. The null check keeps the getter's non-null
        // rule.
        m_siloSummaries = siloSummaries;
    }
    
    /**
     * Adds the specified silo summary.
     * 
     * @param siloSummary The silo summary. May not be <CODE>null</CODE>.
     */
    public void addSiloSummary(SiloSummary siloSummary)
    {
        if (siloSummary == null)
        {
            throw new IllegalArgumentException(
                    "The silo summary must be specified.");
        }
        
        // Null entries are refused, but duplicates are kept. Order of adding is the order written.
        m_siloSummaries.add(siloSummary);
    }
}
