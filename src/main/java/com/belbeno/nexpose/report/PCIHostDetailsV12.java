/*
 * Builds the PCI host-details section of a report, with one subsection per asset showing its
 * pass/fail status, OS, aliases, a findings table and any remediation advice. `build` loads every
 * asset address into `m_ipList`, then passes this object to `pci12ReportCard` as the export
 * handler, so `handleVulnExport` is fed the vulnerability instances. Each reported address is
 * removed from `m_ipList`, has its device info loaded once and has its compliance status and
 * findings recorded. The remediation synopsis then fills `m_assetRemediationMap`, and only after
 * that does `loadDeviceSections` render everything, so `initialize`, the export and the
 * remediation build must all finish before rendering.
 */
package com.belbeno.nexpose.report;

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

public class PCIHostDetailsV12 extends BasePCIReportSection implements IVulnExportHandler {
    private String m_mainTitle;
    private String m_instanceCol;
    private String m_vulnNotedCol;
    private String m_severityCol;
    private String m_cvssScoreCol;
    private String m_undefinedCVE;
    private String m_compliance;
    private String m_exceptionClause;
    private String m_consolidationHeader;
    private String m_notedBy;
    private String m_cveColumnWidth;
    private String m_vulnExceptionColumnWidth;
    private String m_dosExceptionClause;
    private String m_complianceStatus;
    private String m_os;
    private String m_aliases;

    // asset, compliance status of asset (assuming vulnerability findings exist)
    private Map<String, Boolean>        m_assetStatusMap = new LinkedHashMap<>();
    /**
     * Findings per asset address as (PCI-adjusted CVSS score, finding) pairs in arrival order;
     * each list is sorted by descending score only when it is rendered.
     */
    private final Map<String, List<Pair<Double, VulnNotedObject>>> m_sortedVulnsData = new LinkedHashMap<>();
    /**
     * Starts as every asset address; `handleVulnExport` removes each address the first time it
     * sees it, so at render time it holds only assets that had no exported instance.
     */
    private List<String> m_ipList;

    /**
     * Runs the remediation plans; its `processFixes` override writes into `m_assetRemediationMap`
     * of this outer instance.
     */
    private PCIRemediationSynopsis m_solnProcessor;
    /**
     * Remediation section per asset address, shown under that asset's findings table.
     */
    private Map<String, Section>   m_assetRemediationMap = new LinkedHashMap<>();

    /**
     * Count of findings without an exception per PCI severity label; it is seeded with the three
     * labels so the increment in `handleVulnExport` finds a starting value.
     */
    private Map<String, Integer> m_vulnsBySeverity;
    /**
     * OS and aliases per address, filled once per address on its first exported instance.
     */
    private Map<String, DeviceInfo> m_deviceInfoMap;

    /**
     * Reads the localized labels and column widths, zeroes the severity counters and prepares the
     * remediation synopsis; it must run before `build`.
     */
    public void initialize(ILegacyReportCreationContext context) throws SiloServiceException {
        super.initialize(context);

        final ResourceBundle resourceBundle = context.loadResources( PCIHostDetailsV12.class.getName() );

        m_mainTitle = resourceBundle.getString("mainTitle");
        m_instanceCol = resourceBundle.getString("instanceCol");
        m_vulnNotedCol = resourceBundle.getString("vulnNoted");
        m_severityCol = resourceBundle.getString("severity");
        m_cvssScoreCol = resourceBundle.getString("cvssScore");
        m_compliance = resourceBundle.getString("compliance");
        m_exceptionClause = resourceBundle.getString("exceptionsClause");
        m_consolidationHeader = resourceBundle.getString("consolidation");
        m_undefinedCVE = resourceBundle.getString("undefinedCVE");
        m_cveColumnWidth = resourceBundle.getString("cveColumnWidth");
        m_vulnExceptionColumnWidth = resourceBundle.getString("vulnExceptionColumnWidth");
        m_dosExceptionClause = resourceBundle.getString("dosExceptionClause");
        m_complianceStatus = resourceBundle.getString("complianceStatus");
        m_os = resourceBundle.getString("os");
        m_aliases = resourceBundle.getString("aliases");

        m_vulnsBySeverity = new HashMap<>();

        m_vulnsBySeverity.put(m_highSeverityLabel, 0);
        m_vulnsBySeverity.put(m_mediumSeverityLabel, 0);
        m_vulnsBySeverity.put(m_lowSeverityLabel, 0);

        m_solnProcessor = new PCIRemediationSynopsis();
        m_solnProcessor.initialize(context);

        m_deviceInfoMap = new HashMap<>();

        m_notedBy = resourceBundle.getString("notedBy");
    }

    @Override
    public void finish(ILegacyReportCreationContext context) {
        super.finish(context);
    }

    public void build(ILegacyReportCreationContext context) throws ReportException {
        try {
            final ReportDataStoreManager datastoreManager = context.getDataStoreManager();

            // Must be loaded before the export below, because `handleVulnExport` removes addresses
            // from this list as it sees them.
            m_ipList = datastoreManager.getAllIPs();

            // Walk every vulnerability instance and assign to the correct buckets
            datastoreManager.pci12ReportCard(this, false);
            // Runs after the export so that the per-asset remediation sections exist before
            // `loadDeviceSections` looks them up.
            m_solnProcessor.build(context);

            buildScanStatusData(context);
        } catch (SQLException e) {
            throw new ReportException("Problem building dataset for the executive summary", e);
        }

        IDocElement detailsSection = loadDeviceSections(context);
        context.getMainDoc().addChild(detailsSection);
    }

    @Override
    public String getName() {
        return "Payment Card Industry (PCI) Host Details";
    }

    /**
     * Records one vulnerability instance for an asset: loads device info on the asset's first
     * instance, updates the asset's compliance status, counts the severity and adds a finding to
     * the asset's list. Instances that are neither vulnerable nor excepted only mark an asset that
     * has not been seen yet as passing.
     */
    public void handleVulnExport(ILegacyReportCreationContext context, long nodeId, long scanId, VulnerabilityNaturalID vulnID, short siteID, String ipAddress, String hostname, byte protocol, int port, byte vulnStatus, IDocElement vulnProof, byte exception, String exceptionReason, long exceptionCreateDate, String vulnKey, String exceptionReviewer) throws ReportException {
        // `remove` returns true only on the first instance for an address, so the alias and
        // fingerprint lookups run once per asset. A failed lookup is logged and leaves that value
        // null rather than stopping the report.
        if (m_ipList.remove(ipAddress)) {
            String[] aliases = null;
            try {
                aliases = context.getDataStoreManager().getNodeNames(nodeId);
            } catch (SQLException e1) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load node information for node " + nodeId + ".", e1);
            }

            ISystemFingerprint chosenFingerprint = null;
            try {
                chosenFingerprint = context.getDataStoreManager().chosenSystemFP(nodeId);
            } catch (SQLException e1) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load system fingerprints for node.", e1);
            }

            String os = null;
            if (chosenFingerprint != null) {
                os = chosenFingerprint.toString();
            }

            m_deviceInfoMap.put(ipAddress, new DeviceInfo(os, aliases));
        }

        // An excepted instance is still recorded as a finding, but it always counts as passing
        // compliance.
        boolean hasException = isExceptionStatus(exception);
        if (!VulnStatusUtils.isVulnerableClass(vulnStatus) && !hasException) {
            // instance is not vulnerable
            if (!m_assetStatusMap.containsKey(ipAddress)) {
                m_assetStatusMap.put(ipAddress, true);
            }
            return;
        }

        // get the PCI info
        Vulnerability vuln = context.getVulnerability(vulnID);
        double PCIScore = vuln.getPCIAdjustedCVSSScore();
        boolean instancePassesPCICompliance = !failsPCICompliance(vuln) || hasException;

        // resolve the asset status accordingly
        if (!m_assetStatusMap.containsKey(ipAddress)) {
            // asset has this first vulnerability instance
            m_assetStatusMap.put(ipAddress, instancePassesPCICompliance);
        } else if (m_assetStatusMap.get(ipAddress)) {
            // update asset status, unless this asset already fails compliance
            if (!instancePassesPCICompliance) {
                // The status can only go from passing to failing: once an asset is false, later
                // passing instances leave it false.
                m_assetStatusMap.put(ipAddress, false);
            }
        }

        // Excepted findings are left out of the severity totals.
        if (!hasException) {
            String pciSeverity = getPCISeverity(vuln);
            m_vulnsBySeverity.put(pciSeverity, m_vulnsBySeverity.get(pciSeverity) + 1);
        }

        // CVE and NVD identifiers are joined with ", ", and the vulnerability name is appended.
        // For example, two CVE ids and a name give "CVE-A, CVE-B, Name", while no ids give the
        // undefined-CVE label followed by ", Name".
        Iterator<String> it1 = vuln.getAlternateIds("CVE");
        Iterator<String> it2 = vuln.getAlternateIds("NVD");
        it1 = Iterators.concat(it1, it2);

        StringBuilder cves = new StringBuilder();
        if (it1 != null) {
            while (it1.hasNext()) {
                if (cves.length() != 0) {
                    cves.append(", ");
                }
                String altID = it1.next().toString();
                cves.append(altID);
            }
        }
        if (cves.length() == 0) {
            cves.append(m_undefinedCVE);
        }
        cves.append(", ");
        cves.append(vuln.getName());

        VulnNotedObject vulnObj = new VulnNotedObject(vulnID, cves.toString(),
            vuln.getPCISeverity(), exception, exceptionReason, port,
            protocol, vulnKey, vulnProof, exceptionReviewer);

        // Add vuln  object into sorted bucket for assessment
        final Pair<Double, VulnNotedObject> cveObj = new Pair<Double, VulnNotedObject>(PCIScore, vulnObj);

        // The first finding for an address creates its list; the map keeps first-seen order.
        List<Pair<Double, VulnNotedObject>> vulnData = m_sortedVulnsData.get(ipAddress);
        if (vulnData == null) {
            vulnData = new ArrayList<>();
            m_sortedVulnsData.put(ipAddress, vulnData);
        }
        vulnData.add(cveObj);
    }

    /**
     * Builds the section that has the vulnerabilities (not compliant) and remediations (required to be compliant)
     * from the sorted buckets.
     * @param context
     * @return The top-level section with all the vulnerabilities, instance counts, and the list of configured remediations as needed.
     * @throws ReportException
     */
    private IDocElement loadDeviceSections(final ILegacyReportCreationContext context) throws ReportException {
        // Assets with no exported instance come first and are always shown as passing with no
        // findings table. Assets with findings follow in the order they were first seen.
        final Section mainSection = new Section(m_mainTitle, "PCIHostDetails");
        mainSection.setAttribute("sectionPageBreak", "0");

        for (String ipAddress : m_ipList) {
            Section deviceSection = loadDeviceSection(context, ipAddress, true);
            mainSection.addChild(deviceSection);
        }

        for (final Map.Entry<String, Boolean> entry : m_assetStatusMap.entrySet()) {
            final String ipAddress = entry.getKey();

            Section deviceSection = loadDeviceSection(context, ipAddress, entry.getValue());
            mainSection.addChild(deviceSection);
        }

        return mainSection;
    }

    /**
     * Builds one asset subsection: a status row with a pass or fail image, an OS row ("Unknown"
     * when no fingerprint was found) and an aliases row. These are followed by the findings table,
     * if any.
     */
    private Section loadDeviceSection(ILegacyReportCreationContext context, String ipAddress, boolean status) throws ReportException {
        final DeviceInfo deviceInfo = m_deviceInfoMap.get(ipAddress);
        // assets without any exported instance have no device info
        final String [] aliases = deviceInfo != null ? deviceInfo.getAliases() : null;

        final Section section = new Section(ipAddress, ipAddress);
        section.setAttribute("class", "sectionSubtitle");

        Table datatable = new Table(null);
        datatable.setAttribute("template", "PCI_V12");

        TableRow row;

        row = addRow(datatable);

        addCell(row, m_complianceStatus).setAttribute("valign", "center");
        addCell(row, loadImage(status ? ImageType.PASS : ImageType.FAIL)).setAttribute("valign", "center");
        section.addChild(datatable);

        String os = deviceInfo != null ? deviceInfo.getOS() : null;
        row = addRow(datatable);
        addCell(row, m_os);
        addCell(row, os == null ? "Unknown" : os);
        row = addRow(datatable);
        addCell(row, m_aliases);
        // Aliases are joined with ", "; for example {"a", "b"} gives "a, b". A null or empty array
        // leaves the cell blank.
        if (aliases != null && aliases.length > 0) {
            Text aliasesElement = new Text(aliases[0]);
            for (int i = 1; i < aliases.length; i++) {
                aliasesElement.append(", ");
                aliasesElement.append(aliases[i]);
            }
            addCell(row, aliasesElement);
        } else {
            addCell(row, "");
        }

        loadDeviceVulnNotes(context, ipAddress, section);

        return section;
    }

    /**
     * Load all of the vulnerabilities
     *
     * @param context
     * @param ipAddress
     * @param mainSection
     * @throws ReportException
     */
    private void loadDeviceVulnNotes(ILegacyReportCreationContext context, String ipAddress, Section mainSection) throws ReportException {
        // Adds the findings table and remediation section for an asset; an asset with no recorded
        // findings gets neither.
        final List<Pair<Double, VulnNotedObject>> vulnData = m_sortedVulnsData.get(ipAddress);

        // if there were findings for this device, add the findings table, plus remediation sections (if configured)
        if (vulnData != null) {
            final Table datatable = newTable(new String[] {m_vulnNotedCol, m_instanceCol, m_severityCol, m_cvssScoreCol, m_compliance, m_exceptionClause}, true);
            datatable.setAttribute("template", "PCI_V12");

            // Sorts the stored list in place from highest to lowest score; for example 4.3, 10.0
            // and 7.5 become 10.0, 7.5, 4.3.
            Collections.sort(vulnData, new Comparator<Pair<Double, VulnNotedObject>>() {
                public int compare(Pair<Double, VulnNotedObject> pair1, Pair<Double, VulnNotedObject> pair2) {
                    return Double.compare(pair2.getA(), pair1.getA());
                }
            });

            for(final Pair<Double, VulnNotedObject> rowData: vulnData)
            {
                // The vulnerability is fetched again from the context by the finding's ID so the
                // row can work out compliance, severity and whether it is denial-of-service only.
                addVulnRow(rowData, datatable, context.getVulnerability(rowData.getB().getVulnID()), ipAddress);
            }

            mainSection.addChild(datatable);

            if (m_assetRemediationMap != null) {
                final Section remSection = m_assetRemediationMap.get(ipAddress);
                if (remSection != null) {
                    mainSection.addChild(remSection);
                }
            }
        }
    }

    /**
     * Adds a vulnerability to the list of findings
     *
     * @param rowData
     * @param table
     * @param vuln
     * @param ipAddress
     * @throws ReportException
     */
    public void addVulnRow(final Pair<Double, VulnNotedObject> rowData, Table table, Vulnerability vuln, String ipAddress) throws ReportException {
        // Writes one findings row: a cross-reference to the vulnerability index, the instance
        // text, PCI severity, score, a pass or fail image and an exception or proof cell. The
        // pass/fail image uses the same rule as `handleVulnExport`: the row passes when the
        // vulnerability does not fail PCI or has an exception.
        TableRow row = addRow(table);

        final VulnNotedObject vulnObject = rowData.getB();

        // for display purposes (not all vulnerability statuses should be shown as failing)
        boolean status = !failsPCICompliance(vuln) || isExceptionStatus(vulnObject.getException());

        Text instance;
        int port = vulnObject.getPort();
        // A port of 0 leaves the protocol and port lines out; otherwise they are formatted on two
        // lines, with the instance key line added below when there is one.
        if (port == 0) {
            instance = new Text("");
        } else {
            String text = MessageFormat.format(m_protocolLabel, vulnObject.getProtocol())
                    + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port));
            instance = new Text(text);
        }

        String vulnKey = vulnObject.getVulnKey();
        if (vulnKey != null && !vulnKey.isEmpty()) {
            instance.append("\n" + MessageFormat.format(m_instanceLabel, vulnKey));
        }

        // preserve the formatting on the instances.
        instance.setCollapsingWhitespace(false);

        String pciSeverity = getPCISeverity(vuln);
        // The link target is the vulnerability index prefix followed by the vulnerability ID, so
        // it must match the section IDs that the index creates.
        String sectionPrefix = BasePCIVulnerabilityIndex.getSectionPrefix() + vulnObject.getVulnID();
        final XRef ref = new XRef(vulnObject.getCVEIdent(), sectionPrefix);

        TableCell cell = addCell(row, ref);
        cell.setAttribute("width", m_cveColumnWidth);
        cell.setAttribute("class", "normal");
        addCell(row, instance);
        addCell(row, pciSeverity).setAttribute("width", "10");
        // Shows the raw double, for example 7.5 as "7.5".
        addCell(row, String.valueOf(rowData.getA())).setAttribute("width", "10");
        addCell(row, loadImage(status ? ImageType.PASS : ImageType.FAIL)).setAttribute("align", "center");

        byte exception = vulnObject.getException();
        String exceptionStatus = getException(exception);
        String exceptionReason = vulnObject.getExceptionReason();
        IDocElement proof = vulnObject.getProof();
        // An exception message overrides the proof. Otherwise a denial-of-service-only vector
        // shows the DoS clause. If neither applies, the recorded proof is shown, or empty text
        // when there is none.
        if (!exceptionStatus.isEmpty()) {
        	proof = new Text(MessageFormat.format(exceptionStatus, m_notedBy, vulnObject.getReviewer(), exceptionReason));
	} else if (Vulnerability.isDenialOfServiceOnly(vuln.getCVSSMatrix()) ){
            proof = new Text(m_dosExceptionClause);
        } else if(proof == null) {
        	proof = new Text("");
        }
        addCell(row,  proof).setAttribute("width", m_vulnExceptionColumnWidth);
    }

    /**
     * Inner class, so the fixes it collects go straight into the outer report's remediation map.
     */
    private class PCIRemediationSynopsis extends RemediationSynopsis {

        public void initialize(ILegacyReportCreationContext context) {
            super.initialize(context);
        }

        @Override
        public void build(ILegacyReportCreationContext context) throws ReportException {
            // Only creates the plans; they are delivered per asset through `processFixes`.
            super.createPlans(context);
        }

        /**
         * Collects the fixes for an asset into a section that is shown below the asset's findings.
         *
         * @param context
         * @param assetId
         * @param assetIP
         * @param fixes
         * @param consolidatedFixes
         * @throws ReportException
         */
        @Override
        public void processFixes(ILegacyReportCreationContext context, long assetId, String assetIP,
                Map<String, RemediationGroup> fixes, Map<String, RemediationGroup> consolidatedFixes)
            throws ReportException {
            Section assetSection = new Section(m_consolidationHeader);
            assetSection.setUsingSectionNumbers(false);
            assetSection.setAttribute("template", "PCI_V12");
            // The section is stored before it is filled; both calls below add to this same object.
            m_assetRemediationMap.put(assetIP, assetSection);

            processFixes(assetSection, fixes, false, true);
            processFixes(assetSection, consolidatedFixes, true, true);
        }
    }

    /**
     * Holds an asset's OS text and aliases; either one is null when its lookup failed.
     */
    private static class DeviceInfo {
        private final String m_deviceOS;
        private final String[] m_aliases;

        public DeviceInfo(String deviceOS, String[] aliases) {
            m_deviceOS = deviceOS;
            m_aliases = aliases;
        }

        public String getOS() { return m_deviceOS; }
        public String[] getAliases() { return m_aliases; }
    }
}
