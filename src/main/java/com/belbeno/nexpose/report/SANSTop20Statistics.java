package com.belbeno.nexpose.report;

import java.util.HashMap;
import java.util.Map;

/**
 * The counts of the SANS Top 20 executive summary: for each subcategory, in the order given, the
 * vulnerabilities found and the devices found vulnerable. The data store adds the counts.
 */
public class SANSTop20Statistics
{
    private final Map<String, Integer> m_indexes = new HashMap<>();
    private final int[] m_vulns;
    private final int[] m_vulnDevices;

    /**
     * @param subCategories the subcategories, in the order of their index
     */
    public SANSTop20Statistics(String[] subCategories)
    {
        for (int i = 0; i < subCategories.length; i++)
            m_indexes.putIfAbsent(subCategories[i], i);
        m_vulns = new int[subCategories.length];
        m_vulnDevices = new int[subCategories.length];
    }

    /**
     * Adds counts to a subcategory; a subcategory not given to the constructor is ignored.
     */
    public void addStatistics(String subCategory, int vulns, int vulnDevices)
    {
        Integer index = m_indexes.get(subCategory);
        if (index == null)
            return;
        m_vulns[index] += vulns;
        m_vulnDevices[index] += vulnDevices;
    }

    /**
     * @return the vulnerabilities found in the subcategory of the index
     */
    public int getVulns(int index)
    {
        return m_vulns[index];
    }

    /**
     * @return the devices found vulnerable in the subcategory of the index
     */
    public int getVulnDevices(int index)
    {
        return m_vulnDevices[index];
    }
}
