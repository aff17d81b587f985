/*
 * Writes a cumulative report's raw scan and vulnerability results to the context's output file as
 * one UTF-8 XML document rooted at NexposeReport. export opens the writer and writes the scans
 * section while the data store manager reports scans through handleScanStatus. It then writes the
 * nodes section while results arrive through handleRawVulnExport, and finally
 * VulnerabilityDefinitions from vulnerabilities cached along the way. The callbacks share the
 * writer, formatters, caches and the last node, port and protocol written, so they rely on export
 * having set these fields up. Nesting is decided by comparing each result with the previous one,
 * so results for one asset and endpoint are expected to arrive consecutively.
 */
package com.belbeno.nexpose.report.cumulative;

import com.google.common.base.Joiner;
import com.belbeno.config.Configuration;
import com.belbeno.doc.BlockElement;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.IVersion;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.net.IPPacket;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ExploitData;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IScanStatusHandler;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;
import com.belbeno.nexpose.report.VulnerabilityStatusFilter;
import com.belbeno.nexpose.report.XMLExportSchema;
import com.belbeno.scan.log.translator.ProtocolTypeTranslator;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * This class writes the raw vulnerability data of a report as XML.
 *
 */
public class RawXMLReportExporter extends ReportExporter
        implements IScanStatusHandler, IRawVulnExportHandler
{

    /**
     * Destination of every write, attr and text call; it is set in export and cleared in export's
     * finally block, so the callbacks only work while an export is running.
     */
    private BufferedWriter m_wtr;
    private DateFormatISO8601 m_df;
    /**
     * Formats certainty values with exactly two decimals and a root-locale '.' separator, so 0.857
     * becomes "0.86" and 1 becomes "1.00" whatever the default locale is.
     */
    private DecimalFormat m_cf;
    /**
     * Every vulnerability seen in a result, loaded once; the tree map keeps the definitions
     * section in VulnerabilityNaturalID order rather than the order in which results arrived.
     */
    private TreeMap<VulnerabilityNaturalID, Vulnerability> m_vulns;
    /**
     * Malware kits, risk score and exploit list per vulnerability are taken from the first result
     * that loaded it; later results for the same vulnerability do not change them.
     */
    private HashMap<VulnerabilityNaturalID, String[]> m_vulnToMalware;
    private HashMap<VulnerabilityNaturalID, Float> m_vulnRiskScoreMap;
    /**
     * Holds the raw comma-separated exploit id string, stored only when non-empty and parsed only
     * when the definitions are written.
     */
    private HashMap<VulnerabilityNaturalID, String> m_vulnToExploit;
    /**
     * Position of the previous result written. An asset of 0 means no node element is open. A port
     * of 0 with a protocol of 0 means the node's own tests element is open rather than one inside
     * an endpoint.
     */
    private long m_lastNode;
    private int m_lastPort;
    private byte m_lastProtocol;

    /**
     * Writes the whole document. The report configuration is required up front. The writer is
     * flushed and closed even when generation fails part way, so a failed run leaves whatever was
     * written so far in the file.
     */
    @Override
    public synchronized void export(final ILegacyReportCreationContext context)
            throws IOException, ReportException
    {
        final ReportConfig reportConfig = context.getReportConfig();
        if (reportConfig == null)
        {
            throw new ReportException("Report configuration cannot be null.");
        }

        // The file stream is closed by try-with-resources; closing the writer in the finally block
        // already closes it through the wrapped OutputStreamWriter, and the second close has no
        // further effect.
        try (final OutputStream stream = new BufferedOutputStream(
                new FileOutputStream(getOuputFile(context))))
        {
            try
            {
                // The writer and both formatters are rebuilt for each export, so nothing written
                // or formatted carries over between reports.
                m_wtr = new BufferedWriter(new OutputStreamWriter(stream, "UTF-8"));
                m_df = new DateFormatISO8601();
                m_cf = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                // getXMLVersion returns "1.0" here, so the "SCAP" and "2.0" checks only change the
                // output when it is overridden; "SCAP" is still reported as version 1.0.
                write("<NexposeReport");
                if ("SCAP".equals(getXMLVersion()))
                    attr("version", "1.0");
                else
                    attr("version", getXMLVersion());
                write(">");
                // Export the list of scans that were used in generating
                // the report.
                newLine();
                write("<scans>");
                // Get the scans from database
                try
                {
                    // Passes this exporter as the scan status handler; each scan reaches
                    // handleScanStatus, which writes one self-closing scan element inside scans.
                    context.getCumulativeReportDataStoreManager()
                            .scanStatus(this);
                }
                catch (final SQLException sqle)
                {
                    // The checked SQL failure is rethrown unchecked, carrying only its text, so it
                    // leaves export as a RuntimeException rather than a ReportException.
                    throw new RuntimeException(sqle.toString());
                }
                write("</scans>");

                write("<nodes>");

                // Fresh caches and the empty position state: no node is open and no endpoint is
                // open.
                m_vulns = new TreeMap<VulnerabilityNaturalID, Vulnerability>();
                m_vulnToMalware = new HashMap<VulnerabilityNaturalID, String[]>();
                m_vulnRiskScoreMap = new HashMap<VulnerabilityNaturalID, Float>();
                m_vulnToExploit = new HashMap<VulnerabilityNaturalID, String>();
                m_lastNode = 0;
                m_lastPort = 0;
                m_lastProtocol = 0;
                final CumulativeReportDataStoreManager crdsManager = context
                        .getCumulativeReportDataStoreManager();
                try
                {
                    // Each vuln-status filter value is mapped to a VulnerabilityStatusFilter; the
                    // set drops duplicates, and a filter with no values gives an empty set.
                    Iterator<String> vulnStatusIter = reportConfig
                            .getFilterData("vuln-status");
                    Set<VulnerabilityStatusFilter> vulnStatusFilters = new HashSet<VulnerabilityStatusFilter>();
                    while (vulnStatusIter.hasNext())
                    {
                        vulnStatusFilters.add(VulnerabilityStatusFilter
                                .getFilter(vulnStatusIter.next()));
                    }

                    // validated-vulns-only counts as true when that filter has any value at all;
                    // the value itself is never read.
                    exportNodesToXML(crdsManager, vulnStatusFilters,
                            reportConfig.getFilterData("validated-vulns-only")
                                    .hasNext());
                }
                catch (final SQLException e)
                {
                    throw new ReportException(
                            "Error during report generation.", e);
                }

                // Results have stopped arriving with the last node still open. This closes it the
                // same way a change of asset does in handleRawVulnExport, including the endpoint
                // levels when the last result was on a port. When no result was written,
                // m_lastNode is still 0 and nodes stays empty.
                if (m_lastNode > 0)
                {
                    // The last test for the last node.
                    write("</tests>");
                    newLine();

                    // If the last test was on a port, close that port.
                    if (m_lastPort != 0 || m_lastProtocol != 0)
                    {
                        write("</service>");
                        newLine();

                        write("</services>");
                        newLine();

                        write("</endpoint>");
                        newLine();

                        write("</endpoints>");
                        newLine();
                    }

                    write("</node>");
                    newLine();
                }

                write("</nodes>");
                // TECH LEVEL

                final int techLevel = parseTechLevel(context);
                // 0 skips the definitions section entirely; any other value sets how much of each
                // cached vulnerability is written.
                if (techLevel != 0)
                {
                    write("<VulnerabilityDefinitions>");
                    // One definition per cached vulnerability, including those whose results wrote
                    // no test element because their status was not valid for the schema version.
                    for (Map.Entry<VulnerabilityNaturalID, Vulnerability> entry : m_vulns
                            .entrySet())
                    {
                        export(context, entry.getKey(), entry.getValue(),
                                techLevel);
                    }
                    write("</VulnerabilityDefinitions>");
                    newLine();
                }
                write("</NexposeReport>");
            }
            finally
            {
                // A flush or close failure is ignored and does not replace any exception thrown
                // above; m_wtr is nulled so the instance keeps no closed writer.
                if (m_wtr != null)
                {
                    try
                    {
                        m_wtr.flush();
                        m_wtr.close();
                    }
                    catch (final IOException e)
                    {

                    }
                    m_wtr = null;
                }
            }
        }
    }

    /**
     * Schema version written as the root's version attribute and used to choose version-specific
     * attributes, statuses and reference sources; it can be overridden.
     */
    @Override
    public String getXMLVersion()
    {
        return "1.0";
    }

    /**
     * In this method we generate the raw vulnerability data of a single
     * vulnerability result.
     */
    @Override
    public void handleRawVulnExport(final ILegacyReportCreationContext context,
            final long assetId, final VulnerabilityNaturalID vulnerabilityNaturalId,
            final short vulnerabilityInternalId, final String assetName,
            final String serviceName, final byte protocolCode,
            final int endpointPort, final byte status, final IDocElement doc,
            final byte assetType, final String sIPAddress, final String vulnerabilityKey,
            final String sMacAddress, final String[] scanTemplates, final String[] assetGroups,
            final String nodeImportance, final Date vulnerableSince,
            final String[] malwareKits, final String exploits,
            final short pciStatus, final long scanId,
            final float deviceRiskScore, final float vulnRiskScore,
            final boolean isValidated) throws ReportException
    {
        // Built once here and used as the key for the service configuration lookup; the protocol
        // code is translated to the endpoint protocol type.
        final EndpointNaturalID endpointNaturalId = new EndpointNaturalID(endpointPort,
                ProtocolTypeTranslator.getTypeFromCode(protocolCode));

        // Stays empty unless the report is scan based, where it holds this asset's node ids in the
        // scan and drives every node-level lookup below.
        List<Long> allScanNodeIDs = new ArrayList<Long>();

        try
        {
            // A vulnerability is loaded and cached only on its first result, together with that
            // result's risk score, exploits and malware kits. A null id skips caching and, further
            // down, the test element, but still opens the node and endpoint.
            if (vulnerabilityNaturalId != null)
            {
                Vulnerability v = m_vulns.get(vulnerabilityNaturalId);
                if (v == null)
                {
                    v = context.getVulnerability(vulnerabilityNaturalId);
                    if (v != null)
                    {
                        m_vulns.put(vulnerabilityNaturalId, v);

                        // The null guards keep the callback working even when the caches were not
                        // created by export.
                        if (m_vulnRiskScoreMap == null)
                            m_vulnRiskScoreMap = new HashMap<VulnerabilityNaturalID, Float>();
                        m_vulnRiskScoreMap.put(vulnerabilityNaturalId,
                                vulnRiskScore);

                        if (m_vulnToExploit == null)
                            m_vulnToExploit = new HashMap<VulnerabilityNaturalID, String>();
                        if (exploits != null && !exploits.isEmpty())
                            m_vulnToExploit.put(vulnerabilityNaturalId,
                                    exploits);

                        if (m_vulnToMalware == null)
                            m_vulnToMalware = new HashMap<VulnerabilityNaturalID, String[]>();
                        if (malwareKits != null)
                            m_vulnToMalware.put(vulnerabilityNaturalId,
                                    malwareKits);
                    }
                    else
                    {
                        // When the vulnerability cannot be loaded, the whole result is dropped
                        // before anything is written, so a new asset's node is not opened until a
                        // later loadable result for it arrives.
                        LoggerConstants.DEFAULT_LOGGER
                                .warn("Failed to load vulnerability {}.",
                                        vulnerabilityNaturalId);
                        return;
                    }
                }
            }

            final CumulativeReportDataStoreManager crdsManager = context
                    .getCumulativeReportDataStoreManager();

            try
            {
                // A failure here ends the report, unlike the detail lookups below, which are
                // logged and skipped.
                if (crdsManager.isReportScanBased())
                {
                    allScanNodeIDs = crdsManager.allScanNodes(scanId, assetId);
                }
            }
            catch (SQLException e1)
            {
                LoggerConstants.DEFAULT_LOGGER.error(
                        LogUtils.format(
                                "Could not fetch all node IDs for scan.",
                                LogUtils.forRemoteScan(scanId)));
                throw new ReportException(
                        "Could not fetch all node IDs for scan.");
            }

            // A non-null name with a different asset id starts a new node, while a null name keeps
            // writing into whichever node is open. Example: results for asset 5 then asset 9 close
            // node 5 completely, endpoints included, before node 9 is opened.
            if (assetName != null && assetId != m_lastNode)
            {
                // We change this asset, close the old one.
                if (m_lastNode > 0)
                {
                    // The last test for the last node.
                    write("</tests>");
                    newLine();

                    // If the last test was on a port, close that port.
                    if (m_lastPort != 0 || m_lastProtocol != 0)
                    {
                        write("</service>");
                        newLine();

                        write("</services>");
                        newLine();

                        write("</endpoint>");
                        newLine();

                        write("</endpoints>");
                        newLine();
                    }

                    write("</node>");
                    newLine();
                }

                // Resetting port and protocol to 0 marks the node-level tests element opened at
                // the end of this block as the current one.
                m_lastNode = assetId;
                m_lastPort = 0;
                m_lastProtocol = 0;

                newLine();
                write("<node");
                attr("address", assetName);
                attr("status", "alive");

                // Each detail lookup below uses the scan's node ids for scan-based reports and the
                // asset id otherwise; any Throwable is logged and that piece is left out of the
                // node.
                String macAddress = null;
                // Retrieve the hardware address.
                try
                {
                    if (crdsManager.isReportScanBased())
                    {
                        macAddress = crdsManager
                                .getNodeMacAddress(allScanNodeIDs);
                    }
                    else
                    {
                        macAddress = crdsManager.getAssetMacAddress(assetId);
                    }
                }
                catch (final Throwable t)
                {
                    LoggerConstants.DEFAULT_LOGGER.error(
                            "Failed to load node details for device "
                                    + assetName + ".",
                            t);
                }

                // hardware-address is omitted both when the lookup failed and when it found no
                // address.
                if (macAddress != null)
                    attr("hardware-address", macAddress);

                // Include the asset identifier in the output.
                if (!"1.0".equals(getXMLVersion()))
                    attr("device-id", Long.toString(assetId));
                // device-id, written just above, appears for every version except 1.0, so not with
                // this class's own version; site, importance, template and risk attributes are
                // written only for 2.0.
                if ("2.0".equals(getXMLVersion()))
                {
                    // Site and scan-template lists are joined with commas and escaped as a single
                    // attribute value; an empty array gives an empty attribute.
                    attr("site-name", Joiner.on(",").join(assetGroups));
                    attr("site-importance", nodeImportance);
                    attr("scan-template", Joiner.on(",").join(scanTemplates));
                    // The float overload writes Float.toString, so a score of 712.5f appears as
                    // "712.5".
                    attr("risk-score", deviceRiskScore);
                }

                write(">");
                newLine();

                // Retrieve the names.
                List<String> names = new ArrayList<String>();
                try
                {
                    if (crdsManager.isReportScanBased())
                    {
                        crdsManager.getNamesForNodes(allScanNodeIDs, names);
                    }
                    else
                    {
                        crdsManager.getAssetNames(assetId, names);
                    }
                }
                catch (final Throwable t)
                {
                    LoggerConstants.DEFAULT_LOGGER
                            .error("Failed to get node names for device "
                                    + assetName
                                    + ".", t);
                }
                // names is filled in place by the manager; an empty list, including one left by a
                // failed lookup, writes no names element.
                if (!names.isEmpty())
                {
                    write("<names>");
                    newLine();
                    for (final String name : names)
                    {
                        write("<name>");
                        text(name);
                        write("</name>");
                        newLine();
                    }
                    write("</names>");
                    newLine();
                }

                List<ISystemFingerprint> fingerprints = null;
                try
                {
                    if (crdsManager.isReportScanBased())
                    {
                        fingerprints = context.getCumulativeReportDataStoreManager()
                                .nodeSystemFingerprints(allScanNodeIDs);
                    }
                    else
                    {
                        fingerprints = context.getCumulativeReportDataStoreManager()
                                .assetSystemFingerprints(assetId);
                    }
                }
                catch (final Throwable t)
                {
                    LoggerConstants.DEFAULT_LOGGER.error(
                            "Failed to load system fingerprints for "
                                    + assetName + ".",
                            t);
                }
                // Each system fingerprint becomes a self-closing os element whose attributes come
                // from writeSystemFingerprint.
                if (fingerprints != null && !fingerprints.isEmpty())
                {
                    write("<fingerprints>");
                    newLine();

                    for (final ISystemFingerprint fingerprint : fingerprints)
                    {
                        write("<os ");

                        writeSystemFingerprint(fingerprint);

                        write("/>");
                        newLine();
                    }

                    write("</fingerprints>");
                    newLine();
                }

                // software fingerprints.
                List<ISoftwareFingerprint> sw_fingerprints = null;
                try
                {
                    if (crdsManager.isReportScanBased())
                    {
                        sw_fingerprints = crdsManager.nodeSoftwareFingerprints(allScanNodeIDs);
                    }
                    else
                    {
                        sw_fingerprints = crdsManager.assetSoftwareFingerprints(assetId);
                    }
                }
                catch (final Throwable t)
                {
                    LoggerConstants.DEFAULT_LOGGER.error(
                            "Failed to load software fingerprints for "
                                    + assetName + ".",
                            t);
                }
                // Each software fingerprint becomes a self-closing fingerprint element inside
                // software, with attributes from writeSoftwareFingerprint.
                if (sw_fingerprints != null && !sw_fingerprints.isEmpty())
                {

                    write("<software>");
                    newLine();

                    for (ISoftwareFingerprint fingerprint : sw_fingerprints)
                    {
                        write("<fingerprint ");

                        writeSoftwareFingerprint(fingerprint);

                        write("/>");
                        newLine();
                    }

                    write("</software>");
                    newLine();
                }
                // The node's own tests element holds results with port 0 and protocol 0. A result
                // on a port closes it at once below, so a node whose first result is on port 80
                // gets an empty tests element before its endpoints.
                write("<tests>");
            }

            // Worked through: after node-level results, a result on port 22 writes </tests>, opens
            // endpoints, then endpoint, services, service and its tests. A following result on
            // port 80 closes service, services and endpoint but keeps endpoints open. Returning to
            // port 0 with protocol 0 takes the same path and opens an endpoint with port 0.
            if (endpointPort != m_lastPort
                    || protocolCode != m_lastProtocol)
            {
                // Need to open and conclude processing with a different
                // port number.

                // Close out the tests from the last port.
                write("</tests>");
                newLine();

                // If we were processing a port, close it out,
                // otherwise we are just starting out on the node and the
                // endpoints section is opened here.
                if (m_lastPort == 0 && m_lastProtocol == 0)
                {
                    write("<endpoints>");
                }
                else
                {
                    write("</service>");
                    newLine();

                    write("</services>");
                    newLine();

                    write("</endpoint>");
                    newLine();
                }

                newLine();
                write("<endpoint");
                // Each endpoint holds exactly one service named from the result that opened it;
                // later results on the same port and protocol do not rename it.
                attr("protocol", IPPacket.toProtocolName(protocolCode));
                attr("port", endpointPort);
                attr("status", "open");
                write(">");
                newLine();
                write("<services>");
                newLine();

                write("<service");
                attr("name", serviceName);
                write(">");
                newLine();

                if (endpointNaturalId != null)
                {
                    // Service fingerprints and configuration go inside the service before its
                    // tests element; lookup failures are logged and the section is omitted.
                    IServiceFingerprint[] sff = null;
                    try
                    {
                        if (crdsManager.isReportScanBased())
                        {
                            sff = crdsManager.getNodeServiceFPs(allScanNodeIDs,
                                    endpointPort, protocolCode);
                        }
                        else
                        {
                            sff = crdsManager.getAssetServiceFPs(assetId,
                                    endpointPort, protocolCode);
                        }
                    }
                    catch (final Throwable t)
                    {
                        LoggerConstants.DEFAULT_LOGGER.error(
                                "Failed to load service fingerprints for "
                                        + serviceName + ".",
                                t);
                    }
                    if (sff != null && sff.length != 0)
                    {
                        write("<fingerprints>");
                        newLine();

                        for (int i = 0; i < sff.length; ++i)
                        {
                            final IServiceFingerprint fingerprint = sff[i];

                            write("<fingerprint ");

                            // Certainty goes through m_cf, so it always has two decimals; vendor,
                            // family, product and a non-empty version string are optional
                            // attributes.
                            attr("certainty", m_cf.format(fingerprint
                                    .getCertainty()));

                            final String vendor = fingerprint.getVendor();
                            if (vendor != null)
                            {
                                attr("vendor", vendor);
                            }

                            final String family = fingerprint.getFamily();
                            if (family != null)
                            {
                                attr("family", family);
                            }

                            final String product = fingerprint.getProduct();
                            if (product != null)
                            {
                                attr("product", product);
                            }

                            final IVersion version = fingerprint.getVersion();
                            if (version != null)
                            {
                                final String svStr = version.getVersionString();
                                if (svStr != null && svStr.length() != 0)
                                {
                                    attr("version", svStr);
                                }
                            }

                            write("/>");
                            newLine();
                        }

                        write("</fingerprints>");
                        newLine();
                    }

                    // Configuration
                    Configuration config = null;
                    try
                    {
                        // The configuration is always looked up by asset id and endpoint, even for
                        // scan-based reports.
                        config = crdsManager.getServiceConfig(assetId, endpointNaturalId);
                    }
                    catch (final Throwable t)
                    {
                        LoggerConstants.DEFAULT_LOGGER.error(
                                "Failed to load service configuration for "
                                        + serviceName + ".",
                                t);
                    }
                    // Each setting becomes a config element with its name as attribute and its
                    // escaped value as text; a null value is written as empty text.
                    if (config != null && config.settingCount() > 0)
                    {
                        write("<configuration>");
                        newLine();

                        for (final Iterator<String> mi = config.getNames(); mi.hasNext();)
                        {
                            write("<config");

                            final String name = mi.next();
                            attr("name", name);

                            write(">");

                            String value = config.get(name);
                            if (value == null)
                            {
                                value = "";
                            }

                            text(value);

                            write("</config>");
                            newLine();
                        }

                        write("</configuration>");
                        newLine();
                    }
                }

                write("<tests>");

                // Recorded only after the endpoint is fully opened, so the next result is compared
                // against it.
                m_lastPort = endpointPort;
                m_lastProtocol = protocolCode;
            }

            newLine();

            // A status not valid for the schema version writes nothing for this result, though the
            // node and endpoint opened above stay in the document.
            if (XMLExportSchema.isValidVulnerabilityCheckStatus(status,
                    getXMLVersion()))
            {
                if (vulnerabilityNaturalId != null)
                {
                    write("<test");
                    attr("id", (String) vulnerabilityNaturalId.getID());
                    if (vulnerabilityKey != null)
                    {
                        attr("key", vulnerabilityKey);
                    }

                    // The PCI result starts from validation: validated gives pass, otherwise fail,
                    // and the exception statuses force pass. Example: status 3 not validated gives
                    // vulnerable-version with pci-compliance-status fail, written only for version
                    // 2.0.
                    String pciStatusText = isValidated ? "pass" : "fail";
                    boolean isPciAuditable = false;

                    // Codes without a case, such as 0, 8 or 10, fall to unknown if the schema
                    // check let them through; only the vulnerable, potential and exception
                    // statuses are PCI auditable.
                    switch (status)
                    {
                        case 1:
                            attr("status", "not-vulnerable");
                            break;

                        case 2:
                            attr("status", "vulnerable-exploited");
                            isPciAuditable = true;
                            break;

                        case 3:
                            attr("status", "vulnerable-version");
                            isPciAuditable = true;
                            break;

                        case 4:
                            attr("status", "skipped-version");
                            break;

                        case 5:
                            attr("status", "skipped-dos");
                            break;

                        case 6:
                            attr("status", "error");
                            break;

                        case 7:
                            attr("status", "skipped-disabled");
                            break;

                        case 9:
                            attr("status", "potential");
                            isPciAuditable = true;
                            break;

                        case 11:
                            attr("status", "exception-vulnerable-exploited");
                            pciStatusText = "pass";
                            isPciAuditable = true;
                            break;

                        case 12:
                            attr("status", "exception-vulnerable-version");
                            pciStatusText = "pass";
                            isPciAuditable = true;
                            break;

                        case 13:
                            attr("status", "exception-vulnerable-potential");
                            pciStatusText = "pass";
                            isPciAuditable = true;
                            break;

                        case 14:
                            attr("status", "overridden-vulnerable-version");
                            break;
                        case 15:
                            attr("status", "not-vulnerable-superseded");
                            break;

                        default:
                            // Unknown is the default if we are unsure.
                            attr("status", "unknown");
                            break;
                    }
                    // scan-id, vulnerable-since and the PCI status appear only for version 2.0;
                    // vulnerable-since is left out when null.
                    if ("2.0".equals(getXMLVersion()))
                    {
                        attr("scan-id", scanId);
                        if (vulnerableSince != null)
                        {
                            attr("vulnerable-since",
                                    m_df.format(vulnerableSince));
                        }
                        if (isPciAuditable)
                        {
                            attr("pci-compliance-status", pciStatusText);
                        }
                    }
                    // With a details document, the test gets a body rendered by outputElement;
                    // otherwise it is self-closing.
                    if (doc != null)
                    {
                        write(">");
                        newLine();
                        outputElement(doc, m_wtr);
                        newLine();
                        write("</test>");
                    }
                    else
                    {
                        write("/>");
                    }

                    newLine();
                }
            }
        }
        catch (IOException e)
        {
            // An IOException from any write is logged and rethrown as a ReportException, which
            // ends the export.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to write XML record.",
                    e);
            throw new ReportException("Failed to write XML record.", e);
        }
    }

    /**
     * Record an attribute for the generated XML document.
     *
     * @param name
     *            The name of the attribute.
     * @param value
     *            The value of the attribute.
     * @throws IOException
     */
    private void attr(final String name, final long value) throws IOException
    {
        // Writes a space, the name, then the quoted value; the name is written raw and must
        // already be a valid XML name.
        write(" ");
        write(name);
        write("=\"");
        text(value);
        write("\"");
    }

    /**
     * Numeric values are written as their plain decimal text between the quotes.
     */
    private void attr(final String name, final int value) throws IOException
    {
        write(" ");
        write(name);
        write("=\"");
        text(value);
        write("\"");
    }

    private void attr(final String name, final float value) throws IOException
    {
        write(" ");
        write(name);
        write("=\"");
        text(value);
        write("\"");
    }

    /**
     * String values pass through text, so they are converted with
     * XmlTreeWalker.convertToXmlEntities before reaching the writer.
     */
    protected void attr(final String name, final String value) throws IOException
    {
        write(" ");
        write(name);
        write("=\"");
        text(value);
        write("\"");
    }

    /**
     * Record a text value in the generated XML document.
     *
     * @param value
     *            The text value to write to the current element.
     * @throws IOException
     */
    private void text(final int value) throws IOException
    {
        write(Integer.toString(value));
    }

    private void text(final long value) throws IOException
    {
        write(Long.toString(value));
    }

    private void text(final float value) throws IOException
    {
        write(Float.toString(value));
    }

    private void text(final String value) throws IOException
    {
        // Writes the converted value straight into m_wtr; attribute values and element text taken
        // from data go through here.
        XmlTreeWalker.convertToXmlEntities(value, m_wtr);
    }

    /**
     * Simply writes out a string without escaping it.
     *
     * @param value
     * @throws IOException
     */
    private void write(final String value) throws IOException
    {
        m_wtr.write(value);
    }

    /**
     * This method writes out a software fingerprint
     *
     * @param fp
     *            the fingerprint object
     * @throws IOException
     */
    protected void writeSoftwareFingerprint(final ISoftwareFingerprint fp) throws IOException
    {
        // Error proofing.
        if (fp == null)
        {
            throw new IllegalArgumentException("The fingerprint cannot be null");
        }
        // Certainty attribute.
        attr("certainty", m_cf.format(fp.getCertainty()));
        // Software class attribute.
        final String softwareClass = fp.getSoftwareClass();
        // After certainty, each field is optional: null values and empty version strings produce
        // no attribute, so the element may carry certainty alone.
        if (softwareClass != null)
        {
            attr("software-class", softwareClass);
        }
        // Vendor attribute.
        final String vendor = fp.getVendor();
        if (vendor != null)
        {
            attr("vendor", vendor);
        }
        // Family attribute.
        final String family = fp.getFamily();
        if (family != null)
        {
            attr("family", family);
        }
        // Product name attribute.
        final String product = fp.getProduct();
        if (product != null)
        {
            attr("product", product);
        }
        // Version attribute.
        final IVersion version = fp.getVersion();
        if (version != null)
        {
            final String svStr = version.getVersionString();
            if (svStr != null && svStr.length() != 0)
            {
                attr("version", svStr);
            }
        }
    }

    /**
     * This method writes out a system fingerprint
     *
     * @param fp
     *            The fingerprint object
     * @throws IOException
     */
    protected void writeSystemFingerprint(final ISystemFingerprint fp) throws IOException
    {
        // Error proofing.
        if (fp == null)
        {
            throw new IllegalArgumentException("The fingerprint cannot be null");
        }
        // Certainty attribute.
        attr("certainty", m_cf.format(fp.getCertainty()));
        // Device class attribute.
        final String deviceClass = fp.getDeviceClass();
        if (deviceClass != null)
        {
            attr("device-class", deviceClass);
        }
        // Vendor attribute.
        final String vendor = fp.getVendor();
        if (vendor != null)
        {
            attr("vendor", vendor);
        }
        // Family attribute.
        final String family = fp.getFamily();
        if (family != null)
        {
            attr("family", family);
        }
        // Product name attribute.
        final String product = fp.getProduct();
        if (product != null)
        {
            attr("product", product);
        }
        // Version attribute.
        final IVersion version = fp.getVersion();
        if (version != null)
        {
            final String svStr = version.getVersionString();
            if (svStr != null && svStr.length() != 0)
            {
                attr("version", svStr);
            }
        }
        // Architecture attribute.
        final String arch = fp.getArchitecture();
        // Architecture is the only field without a software fingerprint counterpart and is written
        // last.
        if (arch != null)
        {
            attr("arch", arch);
        }
    }

    /**
     * Uses BufferedWriter.newLine, so the platform line separator is written.
     */
    private void newLine() throws IOException
    {
        m_wtr.newLine();
    }

    /**
     * @param doc
     *            The doc object to parse
     * @param wtr
     *            The writer used to create the output.
     * @throws IOException
     * This method is used to parse the given DocElement tree
     * and write its data to the given writer.
     */
    protected void outputElement(final IDocElement doc, final BufferedWriter wtr)
            throws IOException, ReportInterruptException
    {
        // Starts the element tree with no indentation.
        outputElement(doc, wtr, "");
    }

    /**
     * @param doc
     *            - The doc object to parse
     * @param wtr
     *            - The writer used to create the output.
     * @param tabs
     *            - The string used to format the output.
     * @throws IOException
     * This method is used to parse the given DocElement tree
     * and write its data to the given writer.
     */
    protected void outputElement(final IDocElement doc, final BufferedWriter wtr,
            final String tabs) throws IOException, ReportInterruptException
    {
        // Checked once per element, so a long tree can be abandoned part way with a
        // ReportInterruptException, leaving what was already written in the writer.
        ReportGenerator.checkInterrupted();

        // Text nodes write only their escaped text, with no tag, newline or indentation. Every
        // other element gets a new line, the current tabs, its tag and its escaped attributes,
        // with null values written as empty.
        final boolean isText = (doc instanceof Text);
        final String nodeName = getTagName(doc);

        if (!isText)
        {
            wtr.newLine(); // can cause wtr to be flushed
            wtr.write(tabs);

            wtr.write("<");
            wtr.write(nodeName);

            for (final Iterator<String> attrs = doc.getAttributeNames(); attrs.hasNext();)
            {
                final String attrName = attrs.next();

                wtr.write(" ");
                wtr.write(attrName);
                wtr.write("=\"");
                String attrValue = doc.getAttribute(attrName);
                if (attrValue == null)
                {
                    attrValue = "";
                }
                XmlTreeWalker.convertToXmlEntities(attrValue, wtr);
                wtr.write("\"");
            }

            wtr.write(">");
        }

        if (isText)
        {
            String textValue = ((Text) doc).getText();
            if (textValue == null)
            {
                textValue = "";
            }
            XmlTreeWalker.convertToXmlEntities(textValue, wtr);
        }

        // Children of every node are walked, Text nodes included. Only BlockElement children go
        // one tab deeper: with tabs "", a block child starts with one tab and its block child with
        // two, while inline children keep the parent's indentation.
        for (final Iterator<IDocElement> it = doc.getChildren().iterator(); it.hasNext();)
        {
            final IDocElement childNode = it.next();
            if (childNode instanceof BlockElement)
            {
                outputElement(childNode, wtr, tabs + "\t");
            }
            else
            {
                outputElement(childNode, wtr, tabs);
            }
        }

        // Closing tags follow the last child directly, with no newline or indentation, so only
        // opening tags are indented.
        if (!isText)
        {
            wtr.write("</");
            wtr.write(nodeName);
            wtr.write(">");
        }
    }

    /**
     * Protected hook giving the tag written for an element; here the element's own name is used
     * unchanged.
     */
    protected String getTagName(final IDocElement doc)
    {
        return doc.getName();
    }

    /**
     * @param context
     *            The report context.
     * @param vulnerabilityNaturalId
     *            The vulnerability identifier.
     * @param vulnerability
     *            The vulnerability.
     * @param nzTechLevel
     *            The tech level.
     * @throws IOException
     * @throws ReportException 
     */
    private void export(final ILegacyReportCreationContext context,
            final VulnerabilityNaturalID vulnerabilityNaturalId, final Vulnerability vulnerability,
            final int nzTechLevel) throws IOException, ReportException
    {
        // Content grows with the tech level. Any nonzero level gives the header attributes and,
        // for version 2.0, malware and exploits. Level 2 adds description, references and tags,
        // and 3 or more adds the solution.
        if (nzTechLevel != 0)
        {
            // Both values come from the vulnerability's first result, and either may be absent.
            final String[] malwareKits = m_vulnToMalware.get(vulnerabilityNaturalId);
            final String exploits = m_vulnToExploit.get(vulnerabilityNaturalId);

            newLine();
            write("<vulnerability");

            attr("id", (String) vulnerability.getID().getID());
            attr("title", vulnerability.getName());
            attr("severity", vulnerability.getVulnerabilitySeverity());

            // -1 marks an absent PCI severity, as it marks absent dates below.
            final int pcisev = vulnerability.getPCISeverity();
            if (pcisev != -1)
                attr("pciSeverity", pcisev);

            final String cvssVector = vulnerability.getCVSSVector();

            // The CVSS score is written only alongside a vector and is narrowed to float.
            if (cvssVector != null)
            {
                attr("cvssScore", (float) vulnerability.getCVSSScore());
                attr("cvssVector", cvssVector);
            }

            final long published = vulnerability.getDatePublished();
            if (published != -1)
                attr("published", m_df.format(new Date(published)));
            final long added = vulnerability.getDateAdded();
            if (added != -1)
                attr("added", m_df.format(new Date(added)));
            final long modified = vulnerability.getDateModified();
            if (modified != -1)
                attr("modified", m_df.format(new Date(modified)));

            if ("2.0".equals(getXMLVersion()))
            {
                // The risk score cached from the first result is written with Float.toString.
                final Float riskScore = m_vulnRiskScoreMap.get(vulnerabilityNaturalId);
                if (riskScore != null)
                {
                    attr("riskScore", riskScore.floatValue());
                }
            }

            write(">");
            newLine();

            final CumulativeReportDataStoreManager crdsManager = context
                    .getCumulativeReportDataStoreManager();
            if ("2.0".equals(getXMLVersion()))
            {
                // malware and exploits elements are always written for version 2.0 and stay empty
                // when nothing was cached; kit names are written as given.
                write("<malware>");
                if (malwareKits != null)
                {
                    for (String kitName : malwareKits)
                    {
                        write("<name>");
                        write(kitName);
                        write("</name>");
                    }
                }
                write("</malware>");
                write("<exploits>");
                if (exploits != null)
                {
                    // The cached string is split on commas and each part is trimmed and parsed, so
                    // "12, 7" looks up exploits 12 and then 7. A part that is not a number throws
                    // NumberFormatException, which this method does not catch.
                    String[] split = exploits.split(",");

                    if (split.length > 0)
                    {
                        for (String eid : split)
                        {
                            final int exploitId = Integer.parseInt(eid.trim());

                            try
                            {
                                // A failed exploit lookup ends the report as a ReportException.
                                final ExploitData ed = crdsManager
                                        .getExploitData(exploitId);

                                write("<exploit");
                                attr("id", ed.getID().toString());
                                attr("title", ed.getTitle());
                                attr("type", ed.getThreatSource());
                                attr("link", ed.getExploitLink());
                                attr("skillLevel", ed.getExploitRank());
                                write("/>");
                            }
                            catch (SQLException e)
                            {
                                throw new ReportException(
                                        "Error in report generation.", e);
                            }
                        }
                    }
                }
                write("</exploits>");
            }

            // Description and solution content are element trees rendered through outputElement
            // into the same writer.
            if (nzTechLevel >= 2)
            {
                write("<description>");
                newLine();
                outputElement(vulnerability.getDescription().getDescriptionData(), m_wtr);
                write("</description>");
                newLine();

                write("<references>");
                newLine();

                for (final Iterator<Pair> lit = vulnerability.getAlternateIds(); lit
                        .hasNext();)
                {
                    final Pair p = lit.next();
                    // Only reference sources the schema accepts for this version are written; NVD,
                    // in any letter case, is relabelled CVE while the reference value is kept.
                    if (XMLExportSchema.isValidReferenceSource((String) p.getA(),
                            getXMLVersion()))
                    {
                        write("<reference");

                        if ("NVD".equalsIgnoreCase((String) p.getA()))
                        {
                            attr("source", "CVE");
                        }
                        else
                        {
                            attr("source", (String) p.getA());
                        }

                        write(">");
                        text((String) p.getB());
                        write("</reference>");
                        newLine();
                    }
                }
                write("</references>");

                write("<tags>");
                newLine();

                // The loop's update step writes a newline after every tag element.
                for (final Iterator<String> lit = vulnerability.getTags(); lit
                        .hasNext(); newLine())
                {
                    write("<tag>");
                    text((String) lit.next());
                    write("</tag>");
                }
                write("</tags>");
                newLine();
            }

            if (nzTechLevel >= 3)
            {
                write("<solution>");
                newLine();

                // The solution body is the combined solution document built from the
                // vulnerability's solutions and rendered like the description.
                outputElement(
                        VulnerabilityDetailListing.getCombinedSolutionData(context,
                                vulnerability.getSolutions(), true, false), m_wtr);
                write("</solution>");

                newLine();
            }

            write("</vulnerability>");
            newLine();
        }
    }

    @Override
    public void handleScanStatus(final ILegacyReportCreationContext context,
            final long scanId, final String planName,
            final String siteName, final long starttime,
            final long endtime, final String status, final String stopReason)
    {
        // Write failures are only logged here, so a scan element can be missing or cut short while
        // the export carries on.
        try
        {
            newLine();
            write("<scan");
            // The id goes through the string overload and gives the same digits the long overload
            // would.
            attr("id", Long.toString(scanId));
            // The site name is preferred as the name, then the plan name, then a fixed
            // placeholder.
            if (siteName != null)
            {
                attr("name", siteName);
            }
            else if (planName != null)
            {
                attr("name", planName);
            }
            else
            {
                attr("name", "Unnamed scan");
            }

            // Start and end times are millisecond values turned into Dates and formatted by m_df.
            attr("startTime", m_df.format(new Date(starttime)));
            attr("endTime", m_df.format(new Date(endtime)));

            // Only the first character of status is read: E error, S stopped, C finished, P
            // paused, A aborted, and anything else unknown, so "C" gives finished. An empty status
            // string throws StringIndexOutOfBoundsException.
            final char stc = status.charAt(0);
            if (stc == 'E')
            {
                attr("status", "error");
            }
            else if (stc == 'S')
            {
                attr("status", "stopped");
            }
            else if (stc == 'C')
            {
                attr("status", "finished");
            }
            else if (stc == 'P')
            {
                attr("status", "paused");
            }
            else if (stc == 'A')
            {
                attr("status", "aborted");
            }
            else
            {
                attr("status", "unknown");
            }
            write("/>");
            newLine();
        }
        catch (IOException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to write XML record.",
                    e);
        }
    }

    /**
     * Hands this exporter to customVulnExport as the raw-result handler, together with the status
     * filters and the validated-only flag; being protected, it can be overridden.
     */
    protected void exportNodesToXML(
            final CumulativeReportDataStoreManager crdsManager,
            final Set<VulnerabilityStatusFilter> vStatus,
            final boolean isValidatedVulnsOnly) throws SQLException, ReportException
    {
        crdsManager.customVulnExport(this, vStatus, isValidatedVulnsOnly);
    }
}
