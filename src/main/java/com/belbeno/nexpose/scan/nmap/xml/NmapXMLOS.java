/*
 * Parses an os element by walking its children once and sorting osclass and osmatch children into
 * two separate sets, skipping any others. Neither set has to be non-empty, so an os element
 * without children yields two empty sets. Equality and hashing combine both sets by content, so a
 * host's set of OS results keeps only one of two identical os elements.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

class NmapXMLOS
{
    private static final String ELEMENT_NAME = "os";
    private final Set<NmapXMLOSClass> m_osClasses;
    private final Set<NmapXMLOSMatch> m_osMatches;

    public NmapXMLOS(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        m_osClasses = new HashSet<>();
        m_osMatches = new HashSet<>();

        if (helper.getNextChildElement())
        {
            do
            {
                // The else-if chain places each child in at most one set, and the osclass check
                // runs first.
                if (NmapXMLOSClass.isOSClassElement(helper))
                {
                    NmapXMLOSClass nxmlosc = new NmapXMLOSClass(helper);
                    m_osClasses.add(nxmlosc);
                }
                else if (NmapXMLOSMatch.isOSMatchElement(helper))
                {
                    NmapXMLOSMatch match = new NmapXMLOSMatch(helper);
                    // Equal matches collapse in the set, so duplicate osmatch children leave one
                    // entry.
                    m_osMatches.add(match);
                }
            }
            while (helper.getNextSiblingElement());
        }
    }

    public static boolean isOSElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public Set<NmapXMLOSClass> getOSClasses()
    {
        return m_osClasses;
    }

    public Set<NmapXMLOSMatch> getOSMatches()
    {
        return m_osMatches;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_osClasses);
        builder.append(m_osMatches);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLOS))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLOS xmlos = (NmapXMLOS) o;

        // Both sets are compared by content, independent of the order of children in the XML.
        return Objects.equals(m_osClasses, xmlos.m_osClasses) &&
               Objects.equals(m_osMatches, xmlos.m_osMatches);
    }
}
