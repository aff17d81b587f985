/*
 * Renders a collection of scan templates as a DynTable XML fragment: a fixed eight-column metadata
 * header, then one row per template, then closing tags and a flush. For each template the loop
 * reduces its settings to short labels: which host discovery probes are on, which TCP and UDP port
 * scan levels are used, and how vulnerability checks are configured. It also asks the injected
 * scan template service whether the template is builtin and whether it is global. The writer is
 * shared and written strictly in sequence, so the header, each row's cells and the footer must
 * stay in this order.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.scan.service.IScanTemplateService;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;

import java.io.IOException;
import java.util.Collection;
import java.util.Objects;

@Deprecated
public class ScanTemplateSynopsisExporter
{
    /**
     * Set once by the constructor and used only for the builtin and global lookups; a null service
     * is rejected there with NullPointerException, so export never has to check it.
     */
    private IScanTemplateService m_scanTemplateService;

    public ScanTemplateSynopsisExporter(IScanTemplateService scanTemplateService)
    {
        m_scanTemplateService = Objects.requireNonNull(scanTemplateService,
            "The scan template service cannot be null.");
    }

    /**
     * Write the dyn-table for the scan template synopsis table
     *
     * @param scanTemplates scan template collection
     * @param bufferedFormattedWriter output writer
     * @param tableName table name
     * @throws IOException if there is an issue writing data
     */
    public void export(Collection<BaseScanTemplate> scanTemplates, BufferedFormattedWriter bufferedFormattedWriter, String tableName)
        throws IOException
    {
        bufferedFormattedWriter.write("<DynTable>");
        // The cols value must equal the number of Column elements below and the number of td cells
        // each row writes; adding a column means changing all three together, in the same order.
        bufferedFormattedWriter.write("<MetaData cols=\"8\" id=\"");
        bufferedFormattedWriter.writeEscaped(tableName);
        bufferedFormattedWriter.write("\">");
        bufferedFormattedWriter.write("<Column name=\"Scan Template ID\" type=\"istring\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Name\" type=\"istring\" decorator=\"decorateScanTemplateLink\"/>");
        bufferedFormattedWriter.write("<Column name=\"Description\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Device Discovery\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Service Discovery\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Checks\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Builtin\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Scope\" type=\"istring\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("</MetaData>");
        bufferedFormattedWriter.write("<Data>");

        // Only write failures inside the row loop are wrapped into an unchecked RuntimeException;
        // header and footer writes throw IOException as declared, so callers see both kinds.
        try
        {
            for(BaseScanTemplate scanTemplate : scanTemplates)
            {
                final ScanTemplateDescriptor descriptor = scanTemplate.getDescriptor();

                // Generate the device discovery information
                final StringBuilder hostDiscoveryBuilder = new StringBuilder();
                { // Local scope
                    // Labels are appended in the fixed order ICMP, TCP, UDP, and a ", " separator
                    // is added only when something precedes them. For example, ICMP echo on, TCP
                    // ack ports {80, 443} and no UDP ports gives "ICMP, TCP", while only UDP ports
                    // gives "UDP". A null or empty port array counts as that probe being off.
                    if(scanTemplate.sendICMPEcho())
                    {
                        hostDiscoveryBuilder.append("ICMP");
                    }

                    final int[] tcpPorts = scanTemplate.sendTCPAck();
                    if(tcpPorts != null && tcpPorts.length != 0)
                    {
                        if(hostDiscoveryBuilder.length() == 0)
                        {
                            hostDiscoveryBuilder.append("TCP");
                        }
                        else
                        {
                            hostDiscoveryBuilder.append(", TCP");
                        }
                    }

                    final int[] udpPorts = scanTemplate.sendUDPPing();
                    if(udpPorts != null && udpPorts.length != 0)
                    {
                        if(hostDiscoveryBuilder.length() == 0)
                        {
                            hostDiscoveryBuilder.append("UDP");
                        }
                        else
                        {
                            hostDiscoveryBuilder.append(", UDP");
                        }
                    }
                }
                String deviceDiscovery;
                // With no probe enabled the builder stays empty and the cell reads "Disabled"
                // rather than being blank.
                if(hostDiscoveryBuilder.length() == 0)
                {
                    deviceDiscovery = "Disabled";
                }
                else
                {
                    deviceDiscovery = hostDiscoveryBuilder.toString();
                }

                // Generate the port scan info
                String tcpPortScanLevel = null;
                String udpPortScanLevel = null;
                {
                    // Levels 1, 2 and 3 map to default, full and custom; any other value, such as
                    // 0, leaves the label null, which the combination step below treats as that
                    // protocol not being scanned.
                    switch(scanTemplate.performTcpPortScan())
                    {
                        case 1:
                        {
                            tcpPortScanLevel = "Default TCP";
                            break;
                        }
                        case 2:
                        {
                            tcpPortScanLevel = "Full TCP";
                            break;
                        }
                        case 3:
                        {
                            tcpPortScanLevel = "Custom TCP";
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }

                    switch(scanTemplate.performUdpPortScan())
                    {
                        case 1:
                        {
                            udpPortScanLevel = "Default UDP";
                            break;
                        }
                        case 2:
                        {
                            udpPortScanLevel = "Full UDP";
                            break;
                        }
                        case 3:
                        {
                            udpPortScanLevel = "Custom UDP";
                            break;
                        }
                        default:
                        {
                            break;
                    }
                    }
                }
                String servicePortScanLevel;
                // When both labels are present they are joined TCP first, e.g. TCP level 2 and UDP
                // level 1 gives "Full TCP, Default UDP"; when neither is present the cell reads
                // "Disabled".
                if(tcpPortScanLevel != null && udpPortScanLevel != null)
                {
                    servicePortScanLevel = tcpPortScanLevel + ", " + udpPortScanLevel;
                }
                else if(tcpPortScanLevel != null)
                {
                    servicePortScanLevel = tcpPortScanLevel;
                }
                else if(udpPortScanLevel != null)
                {
                    servicePortScanLevel = udpPortScanLevel;
                }
                else
                {
                    servicePortScanLevel = "Disabled";
                }

                // Generate the vulnerability check information
                String vulnCheckLevel;

                // Precedence matters: a discovery-only template reads "Disabled" even if
                // individual checks are enabled or disabled. Otherwise any per-check override
                // reads "Custom" before the denial-of-service setting is consulted. Only with no
                // overrides does performDOS choose between "All" and "Safe Only".
                if(scanTemplate.discoveryOnly())
                {
                    vulnCheckLevel = "Disabled";
                }
                //Check if any of the checks have been enabled or disabled so we can operate on a custom level.
                else if(scanTemplate.hasEnabledVulnerabilityChecks() || scanTemplate.hasDisabledVulnerabilityChecks())
                {
                    vulnCheckLevel = "Custom";
                }
                else
                {
                    if(scanTemplate.performDOS())
                    {
                        vulnCheckLevel = "All";
                    }
                    else
                    {
                        vulnCheckLevel = "Safe Only";
                    }
                }

                final String scanTemplateId = scanTemplate.getID();

                // Determine if the template is builtin
                final String builtin = (m_scanTemplateService.isBuiltinScanTemplate(scanTemplateId)) ? "Yes" : "No";

                MultiTenancyScope multiTenancyScope;
                // Any template the service does not report as global is labeled SILO; there is no
                // third outcome.
                if(m_scanTemplateService.isGlobalScanTemplate(scanTemplateId))
                {
                    multiTenancyScope = MultiTenancyScope.GLOBAL;
                }
                else
                {
                    multiTenancyScope = MultiTenancyScope.SILO;
                }

                // Each row starts on a new line and writes exactly eight cells in column order;
                // every text cell except builtin and scope goes through writeEscaped.
                bufferedFormattedWriter.write("\n<tr>");
                bufferedFormattedWriter.write("<td>");
                bufferedFormattedWriter.writeEscaped(scanTemplate.getID());
                bufferedFormattedWriter.write("</td><td>");
                bufferedFormattedWriter.writeEscaped(descriptor.getTitle());
                bufferedFormattedWriter.write("</td><td>");
                bufferedFormattedWriter.writeEscaped(descriptor.getDescription());
                bufferedFormattedWriter.write("</td><td>");
                bufferedFormattedWriter.writeEscaped(deviceDiscovery);
                bufferedFormattedWriter.write("</td><td>");
                bufferedFormattedWriter.writeEscaped(servicePortScanLevel);
                bufferedFormattedWriter.write("</td><td>");
                bufferedFormattedWriter.writeEscaped(vulnCheckLevel);
                bufferedFormattedWriter.write("</td><td>");
                // builtin is always "Yes" or "No", so it is written without escaping, as is the
                // scope enum's text below.
                bufferedFormattedWriter.write(builtin);
                bufferedFormattedWriter.write("</td><td>");
                bufferedFormattedWriter.write(multiTenancyScope.toString());
                bufferedFormattedWriter.write("</td>");
                bufferedFormattedWriter.write("</tr>");
            }
        }
        catch(IOException ioe)
        {
            throw new RuntimeException(ioe);
        }

        bufferedFormattedWriter.write("</Data>");
        bufferedFormattedWriter.write("</DynTable>");

        // The flush pushes out the complete fragment; the writer is not closed here and stays with
        // the caller.
        bufferedFormattedWriter.flush();
    }
}
