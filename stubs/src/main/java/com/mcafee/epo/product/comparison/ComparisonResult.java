// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.product.comparison;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the host program's result of a policy comparison: its sections, for the user's
 * locale.
 */
public class ComparisonResult
{
    private final Locale m_locale;
    private final List<Section> m_sections = new ArrayList<>();

    public ComparisonResult(Locale locale)
    {
        m_locale = locale;
    }

    public Locale getLocale()
    {
        return m_locale;
    }

    public Section createSection(String name)
    {
        return new Section(name);
    }

    public void addSection(Section section)
    {
        m_sections.add(section);
    }

    @Override
    public String toString()
    {
        List<String> sections = new ArrayList<>();
        for (Section section : m_sections)
            sections.add(section.toString());
        return String.join(System.lineSeparator(), sections);
    }
}
