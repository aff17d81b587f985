/*
 * Writes scan results as an XML scan file in the format named by the DOCTYPE, streaming text
 * through one BufferedWriter kept in m_wtr while export runs. export first has the data store call
 * handleScanStatus for each scan. It can then add the latest scan of configured sites not yet
 * seen, and writes the SCAN header from buildHeader. It then has the data store call
 * handleVulnListing once per row, which opens and closes IP, VULNS and CAT elements as the node
 * and port change. Run state lives in fields, and export closes whatever element is still open at
 * the end.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.BlockElement;
import com.belbeno.doc.HTMLDocumentExporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.task.SiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.util.StringUtils;
import com.belbeno.vdb.VulnUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public class QualysXMLReportExporter extends ReportExporter implements IScanStatusHandler, IVulnListingHandler
{
    /**
     * Value of the SCAN element's value attribute, built from one "scan/<id>:<dateTime>/" segment
     * per handled scan; stays null until the first handleScanStatus call, which export uses to
     * tell whether the data store reported any scan.
     */
    private StringBuilder m_scanValue;
    
    /**
     * Set only while export runs and nulled in its finally block; every write, attr, text and
     * newLine helper, and so both handlers, need it non-null.
     */
    private BufferedWriter m_wtr;

    /**
     * Node whose IP element is currently open, or -1 when none is; handleVulnListing compares
     * against it to decide when to close and open an IP, and export uses it to close the last one.
     */
    private long m_lastNodeID = -1;
    /**
     * Scan ID to site name for every scan reported; keys drive the header KEY blocks, values drive
     * the asset group titles and the check for sites that already have a scan. Being a HashMap, it
     * gives header order by hash, not by arrival.
     */
    private Map<Long, String> m_scanMap = new HashMap<Long, String>();
    /**
     * Port of the CAT element open inside VULNS, or -1 right after a new IP so the first
     * vulnerability does not close a CAT.
     */
    private int m_lastPort = -1;
    /**
     * Remote services per IP address string, replaced by the data store's result before the vuln
     * listing; writeServices looks entries up by the address's toString form.
     */
    private Map<String, Set<PCIRemoteServiceSpecialNotes>> m_remoteServicesMap = new LinkedHashMap<String, Set<PCIRemoteServiceSpecialNotes>>();

    /**
     * Synchronized because all run state sits in instance fields shared with the handlers, so two
     * exports on one instance must not interleave.
     */
    @Override
    public synchronized void export(final ILegacyReportCreationContext context)
        throws IOException, ReportException
    {
        final ReportDataStoreManager ds = context.getDataStoreManager();

        
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(getOuputFile(context)));)
        {
            try
            {
                // UTF-8 here matches the encoding named in the XML declaration written below.
                m_wtr = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
          
                try
                {
                    // Must run first: it fills m_scanValue and m_scanMap through handleScanStatus,
                    // which the header, the empty-report check and the site pass below all read.
                    ds.scanStatus(QualysXMLReportExporter.this);
                }
                catch (SQLException e)
                {
                    throw new RuntimeException("Error in scanStatus", e);
                }
        
                write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");                
                newLine();
                write("<!DOCTYPE SCAN SYSTEM \"https://qualysguard.qualys.com/scan-1.dtd\">\n");
                newLine();
        
                // Fixed before site scans are added below, so a report whose scans come only from
                // configured sites still ends after the header.
                int replaceScanValue = 0;
                
                // if m_scanValue is null at this point, no scans were handled by the
                // scan status listing; the report then ends after the header
                if (m_scanValue == null)
                {
                    replaceScanValue = 1;
                }
        
                // now add one scan result for every site that has not yet been handled by the vuln listing
                final ReportConfig reportConfig = context.getReportConfig();
        
                // Site scans are added only when the report asks for the most recent scan;
                // otherwise just the scans reported above appear.
                if (reportConfig.hasMostRecentScanEnabled())
                {
                    if (!reportConfig.getSites().isEmpty())
                    {          
                        Executor ex = NexsharedAvoidUsingMeBeanProvider.getTaskExecutor();
                        // Runs in the report's silo on a task executor; it reads m_scanMap and
                        // adds entries to it through handleScanStatus.
                        Callable<Void> task = new Callable<Void>()
                        {
                            @Override
                            public Void call()
                                throws Exception
                            {
                                final SiteRepository siteRepository = NexsharedAvoidUsingMeBeanProvider.getSiteRepository();
        
                                final Collection<String > scannedSites = m_scanMap.values();
        
                                for (final SiteID siteId : reportConfig.getSites())
                                {
                                    final Site site = siteRepository.getSite(siteId);
        
                                    // Sites are matched by name, so a site whose scan was already
                                    // reported is skipped, as is one never scanned. The null
                                    // context and zero end time do no harm because
                                    // handleScanStatus reads neither.
                                    if (site.getLastScanID() != null && !scannedSites.contains(site.getName()))
                                        handleScanStatus(null, site.getLastScanID().getID(), site.getName(), null, site.getLastScanDate(), 0, null, null);
                                }
        
                                return null;
                            }
                        };
        
                        try
                        {
                            // The owner string is parsed as an integer user ID, so a non-numeric
                            // owner throws NumberFormatException here.
                            SiloTask<Void> t = new SiloTask<Void>(
                                    QualysXMLReportExporter.class.getSimpleName(),
                                    reportConfig.getID().getSiloID(),
                                    new UserID(Integer.valueOf(reportConfig.getOwner())),
                                    task);
        
                            ex.execute(t);
                            // get blocks until the task ends, so m_scanMap is complete before the
                            // emptiness check below; a failure inside the task surfaces as
                            // ExecutionException.
                            t.get();
                        }
                        catch (InterruptedException | ExecutionException e)
                        {
                            throw new RuntimeException("Error while checking for site's scans.", e);
                        }
                    }
                }
        
                // if there are no scans, there is no point making vuln listings, just return
                if (m_scanMap.isEmpty())
                {
                    // Written with an empty value attribute; the finally block still flushes and
                    // closes the writer after this return.
                    write("<SCAN value=\"\"><ERROR number=\"7005\"/></SCAN>");
                    return;
                }

                write("<SCAN");
                attr("value", m_scanValue.toString());
                write(">");
                newLine();
                write("<HEADER>");
                newLine();
        
                // scan information
                write(buildHeader(context.getReportConfig().getID().getSiloID()));

                write("</HEADER>");
                newLine();

                // end this report if there was no scan value (generated by the scan status listing)
                if (replaceScanValue == 1) 
                {
                    write("</SCAN>");
                    return;
                }
        
                try
                {
                    // Loaded before reportForNodes because writeServices, called from
                    // handleVulnListing, reads this map.
                    m_remoteServicesMap = ds.pciRemoteServices();
        
                    // Calls handleVulnListing once per listing row; those calls write every IP
                    // element.
                    ds.reportForNodes(QualysXMLReportExporter.this);
                }
                catch (SQLException e)
                {
                    throw new RuntimeException("Error in vulnReportForNodes", e);
                }
        
                // After the listing, the last node's CAT, VULNS and IP are still open; -1 means no
                // node was opened or the last one had no vulnerabilities and closed its own IP.
                if (m_lastNodeID != -1)
                {
                    write("</CAT>");
                    newLine();
                    write("</VULNS>");
                    newLine();
                    write("</IP>");            
                    newLine();
                }
        
                // close scan
                write("</SCAN>");
                newLine();
            }
            finally
            {
                // Flush and close errors are swallowed so they do not replace an exception already
                // in flight; m_wtr is nulled so it does not outlive the run.
                if (m_wtr != null)
                {
                    try
                    {
                        m_wtr.flush();
                        m_wtr.close();
                    }
                    catch (IOException e)
                    {
                    }
                    m_wtr = null;
                }
            }
        }
    }

    /**
     * Appends one segment per call, so scan 42 with dateTime 1000 adds "scan/42:1000/" and a
     * second scan 43 at 2000 makes "scan/42:1000/scan/43:2000/". A repeated scan ID appends again
     * but keeps one map entry with the latest site name. Only scanID, siteName and dateTime are
     * read, so the rest may be null.
     */
    @Override
    public void handleScanStatus(
        ILegacyReportCreationContext context, long scanID, String siteName, String owner, long dateTime, long endTime, String status, String stopReason) 
    {
        if (m_scanValue == null)
            m_scanValue = new StringBuilder();

        // need to buffer up entire scan info (as it is multi-sourced from site and scan info)
        m_scanValue.append("scan/");
        m_scanValue.append(Long.toString(scanID));
        m_scanValue.append(":");
        m_scanValue.append(Long.toString(dateTime));
        m_scanValue.append("/");           

        m_scanMap.put(scanID, siteName);
    }

    /**
     * Writes one VULN per row and opens or closes the surrounding IP, VULNS and CAT as node or
     * port changes, so rows must arrive grouped by node and, within a node, by port; a node or
     * port seen again after another opens a fresh element. A null vulnNatID marks a node without
     * vulnerabilities, whose IP gets only OS and services. IO and SQL errors become
     * RuntimeExceptions.
     */
    @Override
    public void handleVulnListing(
        ILegacyReportCreationContext context,
        long nodeID, VulnerabilityNaturalID vulnNatID, short proof,
        IAddress<?> vulnIPAddress, String platform, byte protocol, int port, byte proofServiceOrDomain, IDocElement doc, byte iResult, String vulnKey)
        throws ReportException 
    {
        try
        {
            // check if we need to emit <IP>
            if (m_lastNodeID != nodeID)
            {
                // close previous <IP>
                if (m_lastNodeID != -1)
                {
                    write("</CAT>");
                    newLine();
                    write("</VULNS>");
                    newLine();
                    write("</IP>");
                    newLine();
                }

                // write new <IP>
                m_lastNodeID = nodeID;

                write("<IP");
                // The name attribute takes the first node name, while the fqdn attributes take the
                // first name containing a dot.
                attr("value", vulnIPAddress.toString());

                final String[] nodeNames = context.getDataStoreManager().getNodeNames(nodeID);
                if (nodeNames != null && nodeNames.length > 0)
                {
                    attr("name", nodeNames[0]);
                }

                write(">");
                newLine();

                // Add OS if exists
                ISystemFingerprint os = context.getDataStoreManager().chosenSystemFP(nodeID);
                if (os != null)
                {
                    write("<OS>");
                    text(os.toString());
                    write("</OS>");
                    newLine();
                }

                // add open services
                writeServices(vulnIPAddress.toString(), getFQDN(nodeNames));

                // if no vulnerabilities, close the <IP> in this part of code
                if (vulnNatID == null)
                {
                    write("</IP>");
                    newLine();

                    // Reset so the next node writes no closing CAT and VULNS tags that were never
                    // opened, and export does not close this IP a second time.
                    m_lastNodeID = -1;
                    return;
                }

                write("<VULNS>");
                newLine();

                write("<CAT");
                attr("value", "NeXpose");
                
                
                String fqdn = getFQDN(nodeNames);
                
                if (fqdn !=null && !fqdn.isEmpty())
                    attr("fqdn", fqdn);
                
                // Port 0 means no port, so the CAT gets no port or protocol; protocol 6, the IP
                // number for TCP, maps to tcp and any other value to udp.
                if (port != 0)
                {
                    attr("port", Integer.toString(port));
                    attr("protocol", protocol == 6 ? "tcp" : "udp");
                }

                write(">");
                newLine();

                // -1 marks the fresh CAT so the port check below does not close it for this node's
                // first vulnerability.
                m_lastPort = -1;
            }

            // Same node, new port: close the current CAT and open one with the same attributes for
            // the new port. E.g. rows on ports 22, 22, 80 give one CAT with two VULNs and a second
            // CAT with one.
            if (m_lastPort != port && m_lastPort != -1)
            {
                write("</CAT>");
                newLine();

                final String[] nodeNames = context.getDataStoreManager().getNodeNames(nodeID);
                
                write("<CAT");
                attr("value", "NeXpose");

                String fqdn = getFQDN(nodeNames);
                
                if (fqdn !=null && !fqdn.isEmpty())
                    attr("fqdn", fqdn);

                if (port != 0)
                {
                    attr("port", Integer.toString(port));
                    attr("protocol", protocol == 6 ? "tcp" : "udp");
                }
                write(">");
                newLine();
            } 

            // Recorded on every row so the next row can compare against it.
            m_lastPort = port;

            Vulnerability vuln = context.getVulnerability(vulnNatID);

            // write <VULN>
            write("<VULN");
            attr("number", vulnNatID.getID());
            // The attribute carries the raw PCI severity, while PCI_FLAG below uses
            // getPCISeverity, which derives a value when the raw one is outside 1 to 5.
            attr("severity", Integer.toString(vuln.getPCISeverity()));
            
            // First CVE alternate ID or null; when null both the cveid attribute and CVE_ID_LIST
            // are left out.
            String vulnCVEID = getCVEID(vuln);
            if (vulnCVEID != null) 
                attr("cveid",vulnCVEID);
            write(">");
            newLine();
            write("<TITLE>");
            text(vuln.getName());
            write("</TITLE>");
            newLine();

            float cvssScore = (float) vuln.getCVSSScore();

            // NaN stands for no CVSS score, so CVSS_BASE is left out.
            if (!Float.isNaN(cvssScore))
            {
                write("<CVSS_BASE>");
                text(cvssScore);
                write("</CVSS_BASE>");
                newLine();
            }

            write("<PCI_FLAG>");
            // Flag is 1 for an effective severity of 3 or more; e.g. raw severity 0 with CVSS 6.4
            // rounds to 6, maps to 4, so the flag is 1.
            if (getPCISeverity(vuln) >= 3)
                write("1");
            else
                write("0");
            write("</PCI_FLAG>");
            newLine();

            // write <CVE_ID_LIST>
            if (vulnCVEID != null) 
            {
                write("<CVE_ID_LIST>");
                newLine();


                // Lists every CVE alternate ID, matched on type case-insensitively, each with the
                // advisory URL VulnUtils builds from type and ID.
                for (Iterator<Pair<String, String>> it = vuln.getAlternateIds(); it.hasNext();)
                {
                    final Pair<String, String> accum = it.next();
                    final String type = accum.getA();
                    if (!type.toLowerCase().equals("cve")) continue;
                    final String id = accum.getB();

                    write("<CVE_ID>");
                    newLine();
                    write("<ID>");
                    text(id);
                    write("</ID>");
                    newLine();

                    write("<URL>");
                    text(VulnUtils.getAdvisoryURL(type, id));
                    write("</URL>");
                    newLine();

                    write("</CVE_ID>");
                    newLine();
                }


                write("</CVE_ID_LIST>");
                newLine();
            }

            // BIDs are collected first so the list wrapper is written only when at least one
            // exists.
            final ArrayList<Pair<String, String>> bids = new ArrayList<Pair<String, String>>();            
            for (Iterator<Pair<String, String>> it = vuln.getAlternateIds(); it.hasNext();)
            {
                final Pair<String, String> accum = it.next();
                final String type = accum.getA();
                if (!type.toLowerCase().equals("bid")) continue;
                bids.add(accum);
            }

            // write <BUGTRAQ_ID_LIST> if needed
            if (!bids.isEmpty())
            {
                write("<BUGTRAQ_ID_LIST>");
                newLine();
                for (Pair<String, String> accum : bids)
                {
                    final String type = accum.getA();
                    final String id = accum.getB();

                    write("<BUGTRAQ_ID>");
                    newLine();
                    write("<ID>");
                    text(id);
                    write("</ID>");
                    newLine();

                    write("<URL>");
                    text(VulnUtils.getAdvisoryURL(type, id));
                    write("</URL>");
                    newLine();
                    write("</BUGTRAQ_ID>");
                    newLine();
                }
                write("</BUGTRAQ_ID_LIST>");
                newLine();
            }

            // write <DIAGNOSIS>
            write("<DIAGNOSIS>");

            // Rendered to HTML by getHTML, trimmed and wrapped in CDATA so the markup needs no
            // escaping.
            String diagnosisHtml = getHTML(vuln.getDescription().getDescriptionData()).trim();

            writeCDATA(diagnosisHtml);

            write("</DIAGNOSIS>");
            newLine();

            // write <SOLUTION>
            write("<SOLUTION>");
            newLine();

            // Solution content is combined by VulnerabilityDetailListing and, like the diagnosis,
            // goes into CDATA.
            String solutionHtml = getHTML(VulnerabilityDetailListing.getCombinedSolutionData(context, vuln, true)).trim();

            writeCDATA(solutionHtml);

            write("</SOLUTION>");
            newLine();

            // The row's own document becomes RESULT; when it is null no RESULT is written.
            if (doc != null)
            {
                write("<RESULT>");

                String resultHtml = getHTML(doc).trim();

                writeCDATA(resultHtml);

                write("</RESULT>");
                newLine();
            }

            write("</VULN>");
            newLine();
        }
        catch (final IOException exception)
        {
            throw new RuntimeException("Error in handleVulnListing", exception);
        }
        catch (SQLException exception)
        {
            throw new RuntimeException("Error in handleVulnListing", exception);
        }
    }

    /**
     * Writes an INFOS block with one CAT per remote service recorded for this address, each
     * holding a fixed severity-1 INFO whose RESULT reads "<service> on port <port>/<protocol>".
     * Nothing is written when the address has no services. It runs after the IP start tag and OS,
     * before VULNS.
     */
    private void writeServices(String vulnIPAddress, String fqdn) throws IOException
    {
        Set<PCIRemoteServiceSpecialNotes> services = m_remoteServicesMap.get(vulnIPAddress);

        if (services == null || services.isEmpty())
            return;

        write("<INFOS>");
        newLine();
        for (PCIRemoteServiceSpecialNotes ps : services)
        {
            String serviceName = ps.getServiceName();
            Long port = ps.getPort();
            String protocol = ps.getProtocol();

            write("<CAT");
            attr("value", "NeXpose");
            if (fqdn != null && !fqdn.isEmpty())
                attr("fqdn", fqdn);

            if (port != 0)
            {
                attr("port", Long.toString(port));                
                // tcp only when the protocol string equals the name IPPacket gives protocol 6;
                // null or any other name gives udp.
                attr("protocol", protocol != null && protocol.equals(IPPacket.toProtocolName((byte) 6)) ? "tcp" : "udp");
            }
            write(">");
            newLine();
            write("<INFO");
            attr("number", "generic-service-open");
            attr("severity", "1");
            write(">");
            newLine();

            write("<TITLE>");
            text("Service discovered");
            write("</TITLE>");
            newLine();

            write("<PCI_FLAG>");
            write("0");
            write("</PCI_FLAG>");
            newLine();

            write("<RESULT>");
            writeCDATA(serviceName+" on port "+port+"/"+protocol);
            write("</RESULT>");
            newLine();

            write("</INFO>");
            newLine();
            write("</CAT>");
            newLine();
        }

        write("</INFOS>");
        newLine();
    }

    /**
     * Any "]]>" in the content is replaced so the CDATA section cannot end early inside the HTML;
     * the rest is written unescaped.
     */
    private void writeCDATA(final String html)
        throws IOException
    {
        write("<![CDATA[");
        write(html.replace("]]>", "&#91;&#91;&lt;"));
        write("]]>");
    }

    /**
     * Renders an element tree to an in-memory HTML string with a new HTMLDocumentExporter at empty
     * indent; an IOException becomes a RuntimeException.
     */
    private String getHTML(IDocElement n)
    {
        try
        {
            final HTMLDocumentExporter exporter = new HTMLDocumentExporter();

            StringWriter w = new StringWriter();

            exporter.outputElement(n, w, "");

            return w.toString();
        }
        catch (IOException e)
        {
            throw new RuntimeException("Error exporting to HTML", e);
        }
    }

    /**
     * Returns the ID of the first alternate ID whose type is cve in any letter case, or null when
     * there is none.
     */
    private String getCVEID(final Vulnerability vuln)
    {
        for (Iterator<Pair<String, String>> it = vuln.getAlternateIds(); it.hasNext();)
        {
            final Pair<String, String> accum = it.next();
            final String type = accum.getA();
            if (!type.toLowerCase().equals("cve")) continue;
            final String id = accum.getB();
            return id;
        }

        return null;
    }

    /**
     * Keeps a PCI severity in 1 to 5; otherwise uses the CVSS score rounded to an int, or the
     * vulnerability severity when CVSS is NaN. Then 1 gives 2, below 5 (0 included) gives 3, below
     * 8 gives 4, the rest 5. E.g. CVSS 7.6 rounds to 8, giving 5; CVSS 0.3 rounds to 0, giving 3.
     */
    private int getPCISeverity(Vulnerability v)
    {
        int severity = v.getPCISeverity();

        if (severity < 1 || severity > 5)
        {
            float cvssScore = (float) v.getCVSSScore();

            int algoSeverity = !Float.isNaN(cvssScore) ? Math.round(cvssScore) : v.getVulnerabilitySeverity();

            if (algoSeverity == 1)
                severity = 2;
            else if (algoSeverity < 5)
                severity = 3;
            else if (algoSeverity < 8)
                severity = 4;
            else
                severity = 5;
        }

        return severity;
    }

    /**
     * A simple recursive routine for dumping a document element tree as XML.
     *
     * @param element        Element to dump
     * @param writer         BufferedWriter to write out to
     * @throws IOException        on any I/O error
     * @throws ReportInterruptException if the report was canceled
     */
    public void outputElement(IDocElement element, BufferedWriter writer) throws IOException, ReportInterruptException
    {
        outputElement(element, writer, "");
    }

    /**
     * Each non-Text element becomes a start tag on a new line at the given indent, attributes
     * escaped and null values written empty, then its children, then the end tag right after the
     * last child. A Text element writes only its escaped text, null as empty. BlockElement
     * children get one more tab, others keep the indent. The interrupt check runs per element, so
     * cancelling stops mid-tree.
     */
    public void outputElement(IDocElement element, BufferedWriter writer, String indent) throws IOException, ReportInterruptException
    {
        // Check for canceled
        ReportGenerator.checkInterrupted();

        String name = getTagName(element);

        if (!(element instanceof Text))
        {
            writer.newLine();
            writer.write(indent);
            writer.write("<");
            writer.write(name);

            Iterator<String> attrs = element.getAttributeNames();
            while (attrs.hasNext())
            {
                String attributeName = attrs.next();
                writer.write(" ");
                writer.write(attributeName);
                writer.write("=\"");

                String value = element.getAttribute(attributeName);
                if (value == null)
                {
                    value = "";
                }
                XmlTreeWalker.convertToXmlEntities(value, writer);
                writer.write("\"");

            }
            writer.write(">");
        }

        if (element instanceof Text)
        {
            String text = ((Text) element).getText();
            if (text == null)
            {
                text = "";
            }
            XmlTreeWalker.convertToXmlEntities(text, writer);
        }

        Collection<IDocElement> children = element.getChildren();

        for (IDocElement iDocElement : children)
        {
            if (iDocElement instanceof BlockElement)
            {
                outputElement(iDocElement, writer, indent + "\t");
            }
            else
            {
                outputElement(iDocElement, writer, indent);
            }
        }

        if (!(element instanceof Text))
        {
            writer.write("</");
            writer.write(name);
            writer.write(">");
        }
    }

    /**
     * Does all work of retrieving the appropriate tag name for an element.
     * @param elt Element for which a tag name should be returned.
     * @return tag name to be used to delineate the element.
     */
    public String getTagName(IDocElement elt)
    {
        return elt.getName();
    }

    /**
     * Returns the first non-empty name containing a dot, e.g. {"a", "a.b"} gives "a.b"; null,
     * empty or dotless names give "", which callers treat as no fqdn.
     */
    private String getFQDN(String[] nodeNames)
    {
        if (nodeNames == null || nodeNames.length == 0)
            return "";

        for (String hn : nodeNames)
        {
            if (hn != null && !hn.isEmpty() && hn.contains("."))
                return hn;
        }

        return "";
    }

    /**
     * Writes a space, the name and the XML-escaped value in quotes; callers use it between an
     * opening "<tag" and its ">".
     */
    private void attr(String name, String val)
        throws IOException
    {
        write(" ");
        write(name);
        write("=\"");
        text(val);
        write("\"");
    }

    private void text(float v)
        throws IOException
    {
        write(Float.toString(v));
    }

    /**
     * Escapes through XmlTreeWalker straight onto m_wtr.
     */
    private void text(String s)
        throws IOException
    {
        XmlTreeWalker.convertToXmlEntities(s, m_wtr);
    }

    private void write(String s)
        throws IOException
    {
        m_wtr.write(s);
    }

    /**
     * Always a bare \n, whatever the platform line separator.
     */
    private void newLine()
        throws IOException
    {
        m_wtr.write("\n");
    }
    
    // builds the header keys for every scan in the scan map (scan ID to site name) and the asset groups
    private String buildHeader(SiloID id) {
        try
        {
            // AdminSiloTask runs the callable in the given silo and runSynchronously returns its
            // result here; any Throwable, checked ones included, is wrapped below.
            return new AdminSiloTask<String>("qualysHeader", id, new Callable<String>() {
                
                @Override
                public String call()
                    throws Exception
                {
                    StringBuilder builder = new StringBuilder();
                    Calendar cal = Calendar.getInstance();
                    // Times are formatted in GMT with a literal Z suffix.
                    DateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                    
                    gmtFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        
                    ScanRepository scanRepository = NexsharedAvoidUsingMeBeanProvider.getScanRepository();
                    
                    // One block of four KEY elements per scan in m_scanMap, in the map's hash
                    // order.
                    for (Long scanId: m_scanMap.keySet()) {
                        
                        long sid = scanId;
                        
                        ScanStatistics scanStats = scanRepository.getScanStatistics(new ScanID(sid));
                        // The pair holds included then excluded targets; e.g. 100 included, 10
                        // excluded and 60 live set the dead count to 30, which then feeds
                        // NBHOST_TOTAL.
                        Pair<ScanTargets, ScanTargets> sea = scanRepository.getScanTargets(new ScanID(sid));
            
                        // dead nodes are the included scan targets that were not found alive
                        scanStats.setNodesDead((sea.getA().exclude(sea.getB()).getScanTargetCount().intValue() - scanStats.getLiveNodeCount()));
            
                        cal.setTimeInMillis(scanStats.startTime());
            
                        // Whole seconds from millisecond times, e.g. start 0 and finish 90500 give
                        // 90.
                        long duration = (scanStats.finishTime() - scanStats.startTime()) / 1000;
                        // Sums every node state, using the dead count just set.
                        int nbhosts = scanStats.getLiveNodeCount()+
                                scanStats.getDeadNodeCount()+
                                scanStats.getFilteredNodeCount()+
                                scanStats.getUnresolvedNodeCount()+
                                scanStats.getUnknownNodeCount();
            
                        builder.append("<KEY value=\"DATE\">").append(gmtFormat.format(cal.getTime())).append("</KEY>").append("\n");
                        builder.append("<KEY value=\"DURATION\">").append(duration).append("</KEY>").append("\n");
                        builder.append("<KEY value=\"NBHOST_ALIVE\">").append(scanStats.getLiveNodeCount()).append("</KEY>").append("\n");
                        builder.append("<KEY value=\"NBHOST_TOTAL\">").append(nbhosts).append("</KEY>").append("\n");
                        builder.append("\n");
                    }
        
                    builder.append("<ASSET_GROUPS>").append("\n");
        
                    // write out site names
                    for (String site :  new HashSet<String>(m_scanMap.values())) { // grab unique site names to avoid repeats
                        builder.append("<ASSET_GROUP>").append("\n");
                        // Site names are XML-escaped here; HashSet iteration decides their order.
                        builder.append("<ASSET_GROUP_TITLE>").append(StringUtils.xmlEscape(site)).append("</ASSET_GROUP_TITLE>").append("\n");
                        builder.append("</ASSET_GROUP>").append("\n"); 
                    }
        
                    builder.append("</ASSET_GROUPS>").append("\n");
        
                    return builder.toString();
                }
                    
            }).runSynchronously();
        }
        catch (Throwable e)
        {
            throw new RuntimeException("Error while building Scan Header", e);
        }
    }
}
