/*
 * Collects the script children of a hostscript element into a set and skips children with any
 * other name. The host parser uses it only as a wrapper and copies the set out through
 * getHostScripts. Equality and hashing are delegated to that set, so two wrappers holding the same
 * scripts in any order compare equal.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

class NmapXMLHostScript
{
    private static final String ELEMENT_NAME = "hostscript";
    private final Set<NmapXMLScript> m_hostScript;

    public NmapXMLHostScript(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        m_hostScript = new HashSet<>();

        // With no child elements the set stays empty, and getHostScripts returns that empty set.
        if (helper.getNextChildElement())
        {
            do
            {
                if (NmapXMLScript.isScriptElement(helper))
                {
                    NmapXMLScript script = new NmapXMLScript(helper);
                    m_hostScript.add(script);
                }
            }
            while (helper.getNextSiblingElement());
        }
    }

    public static boolean isHostScriptElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public Set<NmapXMLScript> getHostScripts()
    {
        return m_hostScript;
    }

    @Override
    public int hashCode()
    {
        // A Set's hash is the sum of its elements' hashes, so the order in which scripts were read
        // does not change it.
        return m_hostScript.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLHostScript))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLHostScript script = (NmapXMLHostScript) o;

        return Objects.equals(m_hostScript, script.m_hostScript);
    }
}
