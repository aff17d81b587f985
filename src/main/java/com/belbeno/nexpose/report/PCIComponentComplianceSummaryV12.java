package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.system.silo.SiloServiceException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Creates a two-column table listing each host with a Pass/Fail entry for its PCI Compliance V1.2
 * result.
 **/
public class PCIComponentComplianceSummaryV12 extends BasePCIReportSection implements IVulnExportHandler {

    private String m_title;
    /**
     * TreeMap keeps hosts in IPAddress order, so the table rows come out sorted by address and
     * each host appears only once.
     */
    private Map<IPAddress, Boolean> m_sortedAssetStatusMap = new TreeMap<IPAddress, Boolean>();
    /**
     * Starts as every host in the report; handleVulnExport removes each host it sees, so whatever
     * remains has had no result at all.
     */
    private List<String> m_ipList;
    private boolean m_useSectionNumbers;

    /**
     * Loads the section title and the optional section number.
     **/
    public void initialize(ILegacyReportCreationContext u) throws SiloServiceException {
        super.initialize(u);

        ResourceBundle rb = u.loadResources(PCIComponentComplianceSummaryV12.class.getName());
        m_title = rb.getString("title");

        // Add any section numbering from the section parameters.
        m_useSectionNumbers = true;
        String titleFormat = rb.getString("sectionTitle");
        String sectionNum = getProperty("SectionNumber");
        // With a SectionNumber property the title carries that number, and loadComplianceTable
        // then turns off the section's automatic numbering.
        if (sectionNum != null) {
            m_title = MessageFormat.format(titleFormat, sectionNum);
            m_useSectionNumbers = false;
        }
    }

    /**
     * Handles post-processing operations.
     **/
    public void finish(ILegacyReportCreationContext u) {
        super.finish(u);
    }

    /**
     * Collects the compliance data, builds the table and adds the section to the main document.
     **/
    public void build(ILegacyReportCreationContext u) throws ReportException {
        try {
            ReportDataStoreManager dataStore = u.getDataStoreManager();

            //fetch all the hosts
            m_ipList = dataStore.getAllIPs();
            // Calls back into handleVulnExport. m_ipList must be loaded before this, because the
            // handler removes hosts from it.
            dataStore.pci12ReportCard(this, true);

        } catch (SQLException e) {
            throw new ReportException("Error while building dataset for the component compliance summary", e);
        }

        // Adds the compliance table to the main document.
        Document doc = u.getMainDoc();
        doc.addChild(loadComplianceTable());
    }

    /**
     * Returns the title of this section.
     **/
    public String getName() {
        return "Payment Card Industry (PCI) Component Compliance Summary";
    }

    @Override
    public void handleVulnExport(ILegacyReportCreationContext u, long assetID, long vulnID, VulnerabilityNaturalID vulnKey,
            short port, String ipAddress, String protocol, byte expResultsStatus, int vulnStatus,
            byte scanStatus, IDocElement vulnDetailsSection, byte vulnExcStatus, String vulnExceptionScript,
            long exc_by, String ipaddrObj, String reason) throws ReportException {

        // remove this host from the list
        m_ipList.remove(ipAddress);

        try {
            // The host address is parsed from the ipAddress argument, which is also the string
            // removed from m_ipList.
            IPAddress host = new IPAddress(ipAddress);
            boolean vIgnoredByScanner = isExceptionStatus(vulnExcStatus);

            // Only vulnerable results and excepted results decide the status. An exception makes
            // the result count as compliant whatever the vulnerability is.
            if (VulnStatusUtils.isVulnerableClass(scanStatus) || vIgnoredByScanner) {

                // determine the compliance Status
                boolean isCompliantPCIV12 = (!failsPCICompliance(u.getVulnerability(vulnKey)) || vIgnoredByScanner);
                // The first deciding result sets the host's status.
                if (!m_sortedAssetStatusMap.containsKey(host)) {
                    m_sortedAssetStatusMap.put(host, isCompliantPCIV12);
                } else {
                    // Fail is sticky: a Pass can become Fail, but a Fail never goes back to Pass,
                    // whatever order results arrive in.
                    if (m_sortedAssetStatusMap.get(host).booleanValue()) // if the Host is already insert as PASS
                    {
                        // and then new vuln with Status = FAIL
                        if (!isCompliantPCIV12) {
                            m_sortedAssetStatusMap.put(host, false);
                        }
                    }
                }
            } else {
                // A host without a vulnerable result passes unless already recorded otherwise.
                if (!m_sortedAssetStatusMap.containsKey(host)) {
                    // A non-vulnerable result only fills in a missing entry and never overwrites
                    // an earlier Fail.
                    m_sortedAssetStatusMap.put(host, true);
                }
            }
        } catch (InvalidAddressException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Invalid IPAddres", e);
            // One unparseable address aborts the whole section.
            throw new ReportException("Error while building dataset for the component compliance summary", e);
        }
    }

    /**
     * This subroutine loads the compliance table. The two-column table contains the address and then either the
     * Pass or Fail status of each asset tested.
     */
    private IDocElement loadComplianceTable() throws ReportException {

        Section s = new Section(m_title, "PCIComponentCompliance");

        try {

            if(!m_useSectionNumbers) {
                s.setUsingSectionNumbers(false);
            }

            s.setAttribute("sectionPageBreak", "0");

            Table t = new Table(null);
            t.setAttribute("template", "PCI_V12");

            // Hosts left in m_ipList were never passed to handleVulnExport, so they are listed as
            // Pass.
            for (String host : m_ipList) {
                // A host in the report without any pass/non-pass status is defaulted to a passed status.
                m_sortedAssetStatusMap.put(new IPAddress(host), true);
            }

            for (Map.Entry<IPAddress, Boolean> entry : m_sortedAssetStatusMap.entrySet()) {
                TableRow row = addRow(t);
                addCell(row, entry.getKey().toString()).setAttribute("valign", "center");
                // true shows the PASS image and false the FAIL image.
                addCell(row, loadImage(entry.getValue() ? ImageType.PASS : ImageType.FAIL)).setAttribute("valign", "center");
            }

            s.addChild(t);

        } catch (InvalidAddressException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Invalid IPAddress", e);
            throw new ReportException("Error while building dataset for the component compliance summary", e);
        }
        return s;
    }
}
