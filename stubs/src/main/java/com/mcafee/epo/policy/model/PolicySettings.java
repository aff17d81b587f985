// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.policy.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host program's settings of a policy: named values in named sections, under
 * the id of the settings object.
 */
public class PolicySettings
{
    private final int m_id;
    private final Map<String, Map<String, String>> m_sections = new LinkedHashMap<>();

    public PolicySettings(int id)
    {
        m_id = id;
    }

    public int getId()
    {
        return m_id;
    }

    /**
     * @return the value, or null where the section or the setting is missing
     */
    public String getSetting(String sectionName, String settingName)
    {
        Map<String, String> section = m_sections.get(sectionName);
        return section == null ? null : section.get(settingName);
    }

    /**
     * Sets the value, replacing one of the same name in that section.
     */
    public void addSetting(String sectionName, String settingName, String value)
    {
        m_sections.computeIfAbsent(sectionName, name -> new LinkedHashMap<>()).put(settingName, value);
    }

    public Set<String> getSectionNameSet()
    {
        return Collections.unmodifiableSet(m_sections.keySet());
    }

    public Set<String> getSettingNamesForSection(String sectionName)
    {
        Map<String, String> section = m_sections.get(sectionName);
        return section == null ? Collections.emptySet() : Collections.unmodifiableSet(section.keySet());
    }

    @Override
    public String toString()
    {
        return "settings " + m_id + " " + m_sections;
    }
}
