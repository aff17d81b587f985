// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.product.comparison;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host program's section of a policy comparison: one row a setting, with its
 * value in the working policy and in the baseline, and whether they match.
 */
public class Section
{
    private final String m_name;
    private final List<String> m_rows = new ArrayList<>();

    public Section(String name)
    {
        m_name = name;
    }

    public String getName()
    {
        return m_name;
    }

    public void addSetting(String displayName, String workingValue, String baselineValue, boolean matched)
    {
        m_rows.add((matched ? "  same " : "  DIFF ") + displayName + ": " + workingValue + " | " + baselineValue);
    }

    @Override
    public String toString()
    {
        return "[" + m_name + "]" + System.lineSeparator() + String.join(System.lineSeparator(), m_rows);
    }
}
