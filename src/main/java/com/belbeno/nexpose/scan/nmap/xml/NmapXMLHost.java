/*
 * Parses a host element into its start and end time strings plus its parsed children: addresses,
 * scripts, OS results, ports, status, TCP sequences and times. The constructor walks the children
 * once and hands each one to the parser whose name check matches, skipping unknown names. The
 * hostscript and ports wrappers are flattened, so their scripts and ports go straight into this
 * host's sets. After the walk it requires at least one address and exactly one status, while times
 * stays optional. Equality and hashing cover every field.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

class NmapXMLHost
{
    private static final String ELEMENT_ATTRIBUTE_START_TIME = "starttime";
    /**
     * Passed as the fallback for the start time; both times are kept as text and never parsed
     * here.
     */
    private static final String ELEMENT_ATTRIBUTE_START_TIME_DEFAULT_VALUE = "0";
    private static final String ELEMENT_ATTRIBUTE_END_TIME = "endtime";
    private static final String ELEMENT_ATTRIBUTE_END_TIME_DEFAULT_VALUE = "0";
    private static final String ELEMENT_NAME = "host";
    private final String m_startTime;
    private final String m_endTime;
    private final Set<NmapXMLAddress> m_addresses;
    private final Set<NmapXMLScript> m_hostScripts;
    private final Set<NmapXMLOS> m_oses;
    private final Set<NmapXMLPort> m_ports;
    private final NmapXMLStatus m_status;
    private final Set<NmapXMLTCPSequence> m_tcpSequence;
    private final NmapXMLTimes m_times;

    public NmapXMLHost(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        m_startTime = helper.getElementAttribute(ELEMENT_ATTRIBUTE_START_TIME, ELEMENT_ATTRIBUTE_START_TIME_DEFAULT_VALUE, Converters.TO_STRING);
        m_endTime = helper.getElementAttribute(ELEMENT_ATTRIBUTE_END_TIME, ELEMENT_ATTRIBUTE_END_TIME_DEFAULT_VALUE, Converters.TO_STRING);

        // Status and times are gathered in locals so the final fields are assigned once, after the
        // duplicate and absence checks.
        NmapXMLStatus status = null;
        NmapXMLTimes times = null;

        m_addresses = new HashSet<>();
        m_hostScripts = new HashSet<>();
        m_oses = new HashSet<>();
        m_ports = new HashSet<>();
        m_tcpSequence = new HashSet<>();
        
        // Each branch parses the child at the current position, and the walk stops when
        // getNextSiblingElement reports no further sibling.
        if (helper.getNextChildElement())
        {
            do
            {
                if (NmapXMLAddress.isAddressElement(helper))
                {
                    NmapXMLAddress address = new NmapXMLAddress(helper);
                    m_addresses.add(address);
                }
                else if (NmapXMLHostScript.isHostScriptElement(helper))
                {
                    NmapXMLHostScript script = new NmapXMLHostScript(helper);
                    // A hostscript element is only a wrapper whose scripts are merged in, so two
                    // hostscript children yield one combined set in which equal scripts appear
                    // once.
                    m_hostScripts.addAll(script.getHostScripts());
                }
                else if (NmapXMLOS.isOSElement(helper))
                {
                    NmapXMLOS xmlos = new NmapXMLOS(helper);
                    m_oses.add(xmlos);
                }
                else if (NmapXMLPorts.isPortsElement(helper))
                {
                    NmapXMLPorts ports = new NmapXMLPorts(helper);
                    // Ports are flattened the same way: two ports elements with 2 and 3 distinct
                    // ports leave 5 entries here.
                    m_ports.addAll(ports.getPorts());
                }
                else if (NmapXMLStatus.isStatusElement(helper))
                {
                    // A second status element fails the whole host parse instead of replacing the
                    // first.
                    if (status != null)
                    {
                        throw new XMLStreamException("multiple status entries.");
                    }

                    status = new NmapXMLStatus(helper);
                }
                else if (NmapXMLTCPSequence.isTCPSequenceElement(helper))
                {
                    NmapXMLTCPSequence sequence = new NmapXMLTCPSequence(helper);
                    m_tcpSequence.add(sequence);
                }
                else if (NmapXMLTimes.isTimesElement(helper))
                {
                    // Times follows the same single-occurrence rule, but having none is allowed
                    // and leaves times null.
                    if (times != null)
                    {
                        throw new XMLStreamException("multiple times entries.");
                    }

                    times = new NmapXMLTimes(helper);
                }
            }
            while (helper.getNextSiblingElement());
        }

        // This runs before the status check, so a host lacking both addresses and status reports
        // the missing address.
        if (m_addresses.isEmpty())
        {
            throw new XMLStreamException("address is required.");
        }

        // A host with no status child fails here with a NullPointerException, not an
        // XMLStreamException.
        Objects.requireNonNull(status);
        m_status = status;
        // Stays null when no times child appeared, and getTimes then returns null.
        m_times = times;
    }

    public static boolean isHostElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public String getStartTime()
    {
        return m_startTime;
    }

    public String getEndTime()
    {
        return m_endTime;
    }

    public Set<NmapXMLAddress> getAddresses()
    {
        return m_addresses;
    }

    public Set<NmapXMLScript> getHostScripts()
    {
        return m_hostScripts;
    }

    public Set<NmapXMLOS> getOSes()
    {
        return m_oses;
    }

    public Set<NmapXMLPort> getPorts()
    {
        return m_ports;
    }

    public NmapXMLStatus getStatus()
    {
        return m_status;
    }

    public Set<NmapXMLTCPSequence> getTCPSequences()
    {
        return m_tcpSequence;
    }

    public NmapXMLTimes getTimes()
    {
        return m_times;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_startTime);
        builder.append(m_endTime);
        builder.append(m_addresses);
        builder.append(m_hostScripts);
        builder.append(m_oses);
        builder.append(m_ports);
        builder.append(m_status);
        builder.append(m_tcpSequence);
        builder.append(m_times);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLHost))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLHost host = (NmapXMLHost) o;

        // The sets are compared by content, so the order of children in the XML does not affect
        // equality.
        return Objects.equals(m_startTime, host.m_startTime) &&
               Objects.equals(m_endTime, host.m_endTime) &&
               Objects.equals(m_addresses, host.m_addresses) &&
               Objects.equals(m_hostScripts, host.m_hostScripts) &&
               Objects.equals(m_oses, host.m_oses) &&
               Objects.equals(m_ports, host.m_ports) &&
               Objects.equals(m_status, host.m_status) &&
               Objects.equals(m_tcpSequence, host.m_tcpSequence) &&
               Objects.equals(m_times, host.m_times);
    }
}
