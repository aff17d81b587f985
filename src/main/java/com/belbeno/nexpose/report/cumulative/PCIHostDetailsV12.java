/*
 * Builds the per-host section of the PCI report: one subsection per IP with a pass/fail compliance
 * badge, OS, aliases, a table of scored findings and a remediation summary. build loads every IP
 * first, then hands this handler to the data store manager's pci12ReportCard, while
 * handleVulnExport collects per-IP device info, a pass/fail status, severity counts and scored
 * findings into the shared maps. The nested remediation synopsis then caches a fix section per IP,
 * and only after all of that does loadDeviceSections render from the collected state. initialize
 * must run before build because it loads the labels and seeds the severity counters.
 */
package com.belbeno.nexpose.report.cumulative;

import com.google.common.collect.Iterators;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.XRef;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.VulnNotedObject;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class creates the Host Details section for the PCI Template
 */
public class PCIHostDetailsV12 extends BasePCIReportSection implements IVulnExportHandler
{
    // Localized Strings
    private String m_mainTitle;
    private String m_instanceCol;
    private String m_vulnNotedCol;
    private String m_severityCol;
    private String m_cvssScoreCol;
    private String m_undefinedCVE;
    private String m_compliance;
    private String m_exceptionClause;
    private String m_consolidationHeader;
    private String m_cveColumnWidth;
    private String m_vulnExceptionColumnWidth;
    private String m_dosExceptionClause;
    private String m_complianceStatus;
    private String m_os;
    private String m_aliases;

    /**
     * IP to whether the host passes PCI. Insertion order decides the order of the host sections,
     * and once an entry is false it never returns to true.
     */
    private Map<String, Boolean> m_assetStatusMap = new LinkedHashMap<>();
    /**
     * IP to (PCI-adjusted CVSS score, finding) pairs. Only findings that are vulnerable or
     * excepted are added, and an entry is created only together with its first pair, so any listed
     * IP has at least one finding.
     */
    private final Map<String, List<Pair<Double, VulnNotedObject>>> m_sortedVulnsData = new LinkedHashMap<String,
            List<Pair<Double, VulnNotedObject>>>();

    /**
     * All IPs from the data store. handleVulnExport removes an IP the first time it sees it, so at
     * render time the IPs still listed are hosts that never reached handleVulnExport.
     */
    private List<String> m_ipList;
    private PCIRemediationSynopsis m_solnProcessor;
    /**
     * Filled by PCIRemediationSynopsis.processFixes during build and read per host in
     * loadDeviceVulnNotes.
     */
    private Map<String, Section> m_assetRemediationMap = new LinkedHashMap<String, Section>();

    /**
     * Count of non-excepted vulnerable findings per PCI severity label.
     */
    private Map<String, Integer> m_vulnsBySeverity;

    /**
     * OS string and alias names per IP, captured once on the IP's first finding.
     */
    private Map<String, DeviceInfo> m_deviceInfoMap;

    private String m_notedBy;

    @Override
    public void initialize(ILegacyReportCreationContext context) throws SiloServiceException
    {
        super.initialize(context);

        // The bundle is looked up by this class's fully qualified name.
        ResourceBundle res = context.loadResources(PCIHostDetailsV12.class.getName());
        m_mainTitle = res.getString("mainTitle");
        m_instanceCol = res.getString("instanceCol");
        m_vulnNotedCol = res.getString("vulnNoted");
        m_severityCol = res.getString("severity");
        m_cvssScoreCol = res.getString("cvssScore");
        m_compliance = res.getString("compliance");
        m_exceptionClause = res.getString("exceptionsClause");
        m_consolidationHeader = res.getString("consolidation");
        m_undefinedCVE = res.getString("undefinedCVE");
        m_cveColumnWidth = res.getString("cveColumnWidth");
        m_vulnExceptionColumnWidth = res.getString("vulnExceptionColumnWidth");
        m_dosExceptionClause = res.getString("dosExceptionClause");
        m_complianceStatus = res.getString("complianceStatus");
        m_os = res.getString("os");
        m_aliases = res.getString("aliases");

        // The three severity labels start at zero so the increment in handleVulnExport finds an
        // existing count to add to.
        m_vulnsBySeverity = new HashMap<String, Integer>();
        m_vulnsBySeverity.put(m_highSeverityLabel, 0);
        m_vulnsBySeverity.put(m_mediumSeverityLabel, 0);
        m_vulnsBySeverity.put(m_lowSeverityLabel, 0);

        // The synopsis shares the same context and is built later in build, before rendering.
        m_solnProcessor = new PCIRemediationSynopsis();
        m_solnProcessor.initialize(context);

        m_deviceInfoMap = new HashMap<String, DeviceInfo>();

        m_notedBy = res.getString("notedBy");
    }

    @Override
    public void finish(ILegacyReportCreationContext context)
    {
        super.finish(context);
    }

    @Override
    public void build(ILegacyReportCreationContext context) throws ReportException
    {
        // First get the list of all IPs
        try
        {
            // The IP list must be loaded before pci12ReportCard runs, because handleVulnExport
            // removes IPs from it as they are seen.
            CumulativeReportDataStoreManager manager = context.getCumulativeReportDataStoreManager();
            m_ipList = manager.getAllIPs();

            // Now fetch the vulnerabilities grouped by IP so we don't need to
            // process on the fly

            manager.pci12ReportCard(this, false);

            // Now build the remediation plans.

            m_solnProcessor.build(context); // writes data to the each
                                            // asset's m_assetRemediationMap
                                            // object

            buildScanStatusData(context);
        }
        catch (SQLException e)
        {
            // Any SQL failure while loading aborts the whole section, so no host sections are
            // added to the document.
            throw new ReportException("Problem building dataset for the executive summary", e);
        }

        // Rendering runs only after status, findings and remediation data have all been collected.
        context.getMainDoc().addChild(loadDeviceSections(context));
    }

    @Override
    public String getName()
    {
        return "Payment Card Industry (PCI) Host Details";
    }

    @Override
    public void handleVulnExport(ILegacyReportCreationContext context, long nodeId, long assetId,
            VulnerabilityNaturalID vulnId, short scanId, String ipAddress, String hostname, byte protocol, int port,
            byte vulnStatus, IDocElement vulnProof, byte exceptionStatus, String exceptionReason, long fetchTimeInMillis, String vulnKey, String reviewer) throws ReportException
    {
        // 1. Track status. Set device status to true if it has no vulnerable
        // findings or only vulnerabilities that pass or have exceptions.
        // Otherwise set it to false

        // 2. Append the vuln to the internal list for future processing

        boolean isFoundInList = m_ipList.remove(ipAddress);

        // List.remove drops a single occurrence, so this branch runs on the first finding for an
        // IP, and the OS and alias lookups happen once per host.
        if (isFoundInList)
        {

            String[] aliases = null;
            // Scan-based reports identify the host by node id, the others by asset id; the same
            // choice is made for the fingerprint below.
            try
            {
                if (context.getCumulativeReportDataStoreManager().isReportScanBased())
                {
                    aliases = context.getCumulativeReportDataStoreManager().getNodeNames(nodeId);
                }
                else
                {
                    aliases = context.getCumulativeReportDataStoreManager().getAssetNames(assetId);
                }
            }
            catch (SQLException e)
            {
                // On failure the aliases stay null and the host's alias cell is rendered empty.
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load asset information for asset " + assetId + ".", e);
            }

            ISystemFingerprint fp = null;
            String os = null;
            try
            {
                if (context.getCumulativeReportDataStoreManager().isReportScanBased())
                {
                    fp = context.getCumulativeReportDataStoreManager().nodeChosenSystemFP(nodeId);
                }
                else
                {
                    fp = context.getCumulativeReportDataStoreManager().assetChosenSystemFP(assetId);
                }
            }
            catch (SQLException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load system fingerprints for node.", e);
            }
            // With no fingerprint the OS stays null, which the device table shows as "Unknown".
            if (fp != null)
                os = fp.toString();

            m_deviceInfoMap.put(ipAddress, new DeviceInfo(os, aliases));
        }

        // Computed once and reused for the pass/fail test and the severity count.
        boolean vulnStatusHasException = isExceptionStatus(exceptionStatus);

        // A finding that is neither vulnerable nor excepted marks the host as passing only if it
        // has no status yet, so an earlier false is kept, and no row is added for it.
        if (!VulnStatusUtils.isVulnerableClass(vulnStatus) && !vulnStatusHasException)
        {
            if (!m_assetStatusMap.containsKey(ipAddress))
            {
                m_assetStatusMap.put(ipAddress, true);
            }
            return;
        }

        // log the vuln
        final Vulnerability vuln = context.getVulnerability(vulnId);
        // This score is both the sort key for the host's findings table and the value shown in its
        // score column.
        double vulnAdjustedCVSSScore = vuln.getPCIAdjustedCVSSScore();

        boolean passesPCI = true;
        // An exception overrides a PCI failure, so an excepted finding never fails the host.
        if (failsPCICompliance(vuln) && !vulnStatusHasException)
        {
            passesPCI = false;
        }

        // Status can only go down. For example, findings that pass, fail, then pass give the
        // sequence true, false, false.
        if (!m_assetStatusMap.containsKey(ipAddress))
        {
            m_assetStatusMap.put(ipAddress, passesPCI);
        }
        else if (m_assetStatusMap.get(ipAddress) && !passesPCI)
        {
            m_assetStatusMap.put(ipAddress, false);
        }

        // update the severity count as long as the vuln doesn't have an
        // exception
        if (!vulnStatusHasException)
        {
            String severity = getPCISeverity(vuln);
            // Excepted findings are left out of the severity totals.
            m_vulnsBySeverity.put(severity, m_vulnsBySeverity.get(severity) + 1);
        }

        // create a vulnerability reference from the CVE and NVD ids
        Iterator<String> cves = Iterators.concat(vuln.getAlternateIds("CVE"), vuln.getAlternateIds("NVD"));
        // Joins CVE then NVD ids with commas and appends the name. For example, ids A and B with
        // name N give "A, B, N"; with no ids it gives the undefined-CVE label followed by ", N".
        StringBuilder refBuf = new StringBuilder();
        if (cves != null)
        {
            while (cves.hasNext())
            {
                if (refBuf.length() != 0)
                {
                    refBuf.append(", ");
                }
                refBuf.append(cves.next());
            }
        }
        if (refBuf.length() == 0)
        {
            // there are no cves. Put in the undefinedCVE Message
            refBuf.append(m_undefinedCVE);
        }
        // add name to the cve string.
        refBuf.append(", ");
        refBuf.append(vuln.getName());

        // Carries everything addVulnRow needs to render the row later, including the exception,
        // reviewer and proof.
        VulnNotedObject vulnNotedObj = new VulnNotedObject(vulnId, refBuf.toString(), vuln.getPCISeverity(),
                exceptionStatus, exceptionReason, port, protocol, vulnKey, vulnProof, reviewer);

        Pair<Double, VulnNotedObject> vnd = new Pair<Double, VulnNotedObject>(vulnAdjustedCVSSScore,
                vulnNotedObj);

        // The list is created lazily on the IP's first recorded finding.
        List<Pair<Double, VulnNotedObject>> vulns = m_sortedVulnsData.get(ipAddress);

        if (vulns == null)
        {
            vulns = new ArrayList<Pair<Double, VulnNotedObject>>();
            m_sortedVulnsData.put(ipAddress, vulns);
        }

        vulns.add(vnd);
    }

    /**
     * Adds a section for each device, containing a table of each device's vulnerabilities, along with additional info.
     * See loadDeviceSection
     *
     * @param context
     */
    private IDocElement loadDeviceSections(ILegacyReportCreationContext context) throws ReportException
    {
        Section section = new Section(m_mainTitle, "PCIHostDetails");
        // Turns off the page break for this section.
        section.setAttribute("sectionPageBreak", "0");

        // Process out the hosts without data first
        for (String ipAddress : m_ipList)
        {
            // Hosts with no exported findings are rendered as passing and, having no device info,
            // as OS "Unknown" with an empty alias cell.
            Section sub = loadDeviceSection(context, ipAddress, true);
            section.addChild(sub);
        }

        // Process out the hosts with data
        for (Map.Entry<String, Boolean> s : m_assetStatusMap.entrySet())
        {
            // Hosts with findings follow, in the order each IP was first recorded.
            Section sub = loadDeviceSection(context, s.getKey(), s.getValue());
            section.addChild(sub);
        }
        return section;
    }

    private Section loadDeviceSection(ILegacyReportCreationContext context, String ipAddress, boolean passesPCI) throws ReportException
    {
        // Device info is absent for hosts that never reached handleVulnExport.
        DeviceInfo deviceInfo = m_deviceInfoMap.get(ipAddress);
        String[] deviceAliases = null;
        String deviceOS = null;
        if (deviceInfo != null)
        {
            deviceAliases = deviceInfo.getAliases();
            deviceOS = deviceInfo.getOS();
        }
        // The IP serves as both the subsection title and its id.
        Section section = new Section(ipAddress, ipAddress);
        section.setAttribute("class", "sectionSubtitle");

        // Create a table to contain the device information and compliance
        // status
        // It will include the following:
        // [Compliance Status] [Pass/Fail Image]
        // [Operating System] [OS String]
        // [Aliases] [Alias Strings]

        Table deviceInformationTable = new Table(null);
        deviceInformationTable.setAttribute("template", "PCI_V12");
        TableRow row;
        TableCell cell;

        // Add a compliance status plus a Pass/Fail Image for that status.

        row = addRow(deviceInformationTable);
        cell = addCell(row, m_complianceStatus);
        cell.setAttribute("valign", "center");
        // Chooses the PASS or FAIL image from the host status passed in.
        cell = addCell(row, loadImage(passesPCI ? ImageType.PASS : ImageType.FAIL));
        cell.setAttribute("valign", "center");
        section.addChild(deviceInformationTable);

        // Print out the device's OS

        row = addRow(deviceInformationTable);
        addCell(row, m_os);
        addCell(row, deviceOS == null ? "Unknown" : deviceOS);

        // Finally print out the device's alias or an empty string
        row = addRow(deviceInformationTable);
        addCell(row, m_aliases);
        // Aliases are joined with ", " into one text cell; a missing or empty alias array gives an
        // empty cell.
        if (deviceAliases != null && deviceAliases.length > 0)
        {
            Text at = new Text(deviceAliases[0]);
            for (int i = 1; i < deviceAliases.length; i++)
            {
                at.append(", ");
                at.append(deviceAliases[i]);
            }
            addCell(row, at);
        }
        else
        {
            addCell(row, "");
        }

        // The findings table and remediation summary come after the device information table.
        loadDeviceVulnNotes(context, ipAddress, section);
        return section;
    }

    /**
     * Adds a table to the section, which contains the device's vulns, along with the remediation group and status
     *
     * @param context
     * @param ipAddress
     * @param assetSection
     * @throws ReportException
     */
    private void loadDeviceVulnNotes(ILegacyReportCreationContext context, String ipAddress, Section assetSection)
            throws ReportException
    {

        // First get the vulnerabilities exported for this device.

        List<Pair<Double, VulnNotedObject>> assetVulns = m_sortedVulnsData.get(ipAddress);

        // We can safely assume the list is not empty since its
        // existence is linked to this list.

        if (assetVulns != null)
        {
            // These six headers match, in order, the six cells addVulnRow adds to each row.
            String[] columns = new String[]
                { m_vulnNotedCol, m_instanceCol, m_severityCol, m_cvssScoreCol, m_compliance, m_exceptionClause };
            Table table = newTable(columns, true);
            table.setAttribute("template", "PCI_V12");

            // sort the vulns by PCI Adjusted Score
            Collections.sort(assetVulns, new Comparator<Pair<Double, VulnNotedObject>>()
            {
                @Override
                public int compare(Pair<Double, VulnNotedObject> left, Pair<Double, VulnNotedObject> right)
                {
                    // Reversed arguments give descending order, so a 9.3 score sorts before 5.0.
                    // Collections.sort is stable, so equal scores keep their export order.
                    return Double.compare(right.getA(), left.getA());
                }
            });

            // Create a vulnerability row with the vulns in order of PCI Adjusted
            // Score
            for (Pair<Double, VulnNotedObject> assetVuln : assetVulns)
            {
                // The full vulnerability is looked up again for the compliance and
                // denial-of-service checks in the row.
                Vulnerability v = context.getVulnerability(assetVuln.getB().getVulnID());
                addVulnRow(assetVuln, table, v, ipAddress);
            }
            assetSection.addChild(table);

            // the remediation section was built up elsewhere and cached
            // per asset.

            Section remediationSection = m_assetRemediationMap.get(ipAddress);
            // Null when the remediation synopsis stored no section for this IP.
            if (remediationSection != null)
            {
                assetSection.addChild(remediationSection);
            }
        }
    }

    /**
     * Appends one findings row with six cells in column order: reference link, port/instance,
     * severity, score, pass/fail image, and exception or proof text.
     */
    public void addVulnRow(Pair<Double, VulnNotedObject> vulnScoreData, Table table, Vulnerability vuln,
            String curIpAddress) throws ReportException
    {

        TableRow row = addRow(table);
        VulnNotedObject vnd = vulnScoreData.getB();

        boolean passesPCI = true;
        // Same rule as handleVulnExport, so the row image agrees with how this finding affected
        // the host status.
        if (failsPCICompliance(vuln) && !isExceptionStatus(vnd.getException()))
            passesPCI = false;

        Text portInfo;
        int port = vnd.getPort();
        // Port 0 leaves the cell empty. Otherwise, for example port 443 gives the formatted
        // protocol label on one line and the port label on the next.
        if (port == 0)
            portInfo = new Text("");
        else
            portInfo = new Text(MessageFormat.format(m_protocolLabel, vnd.getProtocol()) + "\n"
                    + MessageFormat.format(m_portLabel, String.valueOf(port)));
        String vulnKey = vnd.getVulnKey();
        // A non-empty instance key is added as one more line.
        if (vulnKey != null && !vulnKey.isEmpty())
        {
            portInfo.append("\n" + MessageFormat.format(m_instanceLabel, vulnKey));
        }
        // Whitespace collapsing is turned off so the line breaks between protocol, port and
        // instance are kept.
        portInfo.setCollapsingWhitespace(false); // we want the line feeds from
                                                 // above

        String pciSeverity = getPCISeverity(vuln);

        // Links to the finding's entry in the vulnerability index section by id.
        String xrefPartialURL = BasePCIVulnerabilityIndex.getSectionPrefix() + vnd.getVulnID();
        TableCell cell;

        XRef vulnXRef = new XRef(vnd.getCVEIdent(), xrefPartialURL);
        cell = addCell(row, vulnXRef);
        cell.setAttribute("width", m_cveColumnWidth);
        cell.setAttribute("class", "normal");

        addCell(row, portInfo);
        // Severity and score columns are both given width 10.
        addCell(row, pciSeverity).setAttribute("width", "10");
        addCell(row, String.valueOf(vulnScoreData.getA()))
                .setAttribute("width", "10");

        cell = addCell(row, loadImage(passesPCI ? ImageType.PASS : ImageType.FAIL));
        cell.setAttribute("align", "center");

        IDocElement content = null;
        String exceptionText = getException(vnd.getException());
        String exceptionReason = vnd.getExceptionReason();
        content = vnd.getProof();
        // An exception takes precedence. Its template gets the noted-by label, reviewer and reason
        // as arguments 0, 1 and 2. Otherwise a denial-of-service-only finding shows the DoS
        // clause, then any proof is used, and as a last resort an empty text.
        if (!exceptionText.isEmpty())
        {
            // Exceptions carry the reviewer and the reason.

            content = new Text(MessageFormat.format(exceptionText, m_notedBy, vnd.getReviewer(), exceptionReason));
        }
        else if (Vulnerability.isDenialOfServiceOnly(vuln.getCVSSMatrix()))
        {
            // If its DOS then add the internal exception clause
            content = new Text(m_dosExceptionClause);
        }
        else if (content == null)
        {
            content = new Text("");
        }
        cell = addCell(row, content);
        cell.setAttribute("width", m_vulnExceptionColumnWidth);
    }

    /**
     * Runs the inherited plan creation, and its processFixes callback stores each IP's fix section
     * in the outer class's remediation map. It is a non-static inner class so it can write that
     * map.
     */
    private class PCIRemediationSynopsis extends RemediationSynopsis
    {
        @Override
        public void initialize(ILegacyReportCreationContext context)
        {
            super.initialize(context);
        }

        @Override
        public void build(ILegacyReportCreationContext context) throws ReportException
        {
            super.createPlans(context);
        }

        @Override
        public void processFixes(ILegacyReportCreationContext context, long assetID, String ip,
                Map<String, RemediationGroup> highPriorityGroups, Map<String, RemediationGroup> quickWinGroups)
                throws ReportException
        {
            Section fixSet = new Section(m_consolidationHeader);

            fixSet.setUsingSectionNumbers(false);
            fixSet.setAttribute("template", "PCI_V12");
            // The section is stored before it is filled; a later call for the same IP replaces the
            // stored one.
            m_assetRemediationMap.put(ip, fixSet);

            // High-priority groups are added before quick-win groups, with the flags passed as
            // shown.
            processFixes(fixSet, highPriorityGroups, false, true);
            processFixes(fixSet, quickWinGroups, true, true);
        }
    }

    /**
     * Immutable holder for the OS string and alias array of one host; either may be null when its
     * lookup failed or found nothing.
     */
    private static class DeviceInfo
    {
        private final String m_deviceOS;
        private final String[] m_aliases;

        public DeviceInfo(String os, String[] aliases)
        {
            m_deviceOS = os;
            m_aliases = aliases;
        }

        public String getOS()
        {
            return m_deviceOS;
        }

        public String[] getAliases()
        {
            return m_aliases;
        }
    }

}
