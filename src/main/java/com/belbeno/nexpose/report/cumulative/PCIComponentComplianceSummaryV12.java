package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Report section that draws one row per asset with a PCI pass or fail image, with rows kept in IP
 * address order.
 */
public class PCIComponentComplianceSummaryV12 extends BasePCIReportSection implements IVulnExportHandler {

    private String m_title;
    /**
     * Rows are written in this map's key order, so the IPAddress ordering decides the table order.
     */
    private Map<IPAddress, Boolean> m_sortedAssetStatusMap = new TreeMap<IPAddress, Boolean>(); // assets kept sorted by IP address
    private List<String> m_ipList;
    private boolean m_useSectionNumbers;

    @Override
    public void initialize(ILegacyReportCreationContext context) throws SiloServiceException {
        super.initialize(context);
        ResourceBundle res = context.loadResources(PCIComponentComplianceSummaryV12.class.getName());
        m_title = res.getString("title");
        m_useSectionNumbers = true;

        String sectionTitle = res.getString("sectionTitle");
        String sectionNumber = getProperty("SectionNumber");

        // if a template specified a section number, we won't use
        // the section numbers in the report.
        if (sectionNumber != null) {
            // A template-supplied number is formatted into the section title and replaces
            // automatic numbering.
            m_title = MessageFormat.format(sectionTitle, sectionNumber);
            m_useSectionNumbers = false;
        }
    }

    @Override
    public void finish(ILegacyReportCreationContext context) {
        super.finish(context);
    }

    public void build(ILegacyReportCreationContext context) throws ReportException {

        try {
            CumulativeReportDataStoreManager datastore = context.getCumulativeReportDataStoreManager();
            m_ipList = datastore.getAllIPs();
            // This section is passed as the export handler. m_ipList must be loaded first, because
            // each export callback removes its IP from that list.
            datastore.pci12ReportCard(this, true);
        } catch (SQLException e1) {
            throw new ReportException("Error while building dataset for the component compliance summary", e1);
        }
        Document mainDoc = context.getMainDoc();
        mainDoc.addChild(loadComplianceTable());
    }

    public String getName() {
        return "Payment Card Industry (PCI) Component Compliance Summary";
    }

    @Override
    public void handleVulnExport(ILegacyReportCreationContext context, long scanID, long assetID, VulnerabilityNaturalID vulnNaturalID, short port, String ipAddress, String serviceName, byte proto, int serviceFlags, byte vulnStatus, IDocElement affectedResource, byte exception_Status, String riskScore, long opaqueID, String solutionText, String referenceText) throws ReportException {
        // This runs before the null check, so every IP that reaches this handler leaves the list.
        // Whatever remains afterwards is an asset with no exported findings.
        m_ipList.remove(ipAddress);
        try {
            if (ipAddress == null) {
                LoggerConstants.DEFAULT_LOGGER.debug("Asset {} IP address was null. Skipping asset...", assetID);
                return;
            }
            IPAddress ip = new IPAddress(ipAddress);

            boolean exception = isExceptionStatus(exception_Status);
            // A non-vulnerable result without an exception only adds a passing entry when the IP
            // is new. It never overwrites an earlier failure.
            if (!VulnStatusUtils.isVulnerableClass(vulnStatus) && !exception) {
                //if there is no exception status, the vulnerability wasn't filtered for PCI, and it was a pass or not vulnerable.
                //we need to keep track of whether or not we've seen the IP because it could still pass the rest of the vulnerabilities
                if (!m_sortedAssetStatusMap.containsKey(ip)) {
                    m_sortedAssetStatusMap.put(ip, true);
                }
            } else {
                // A PCI exception always counts as a pass, even for a vulnerability that fails
                // compliance.
                boolean pass = !failsPCICompliance(context.getVulnerability(vulnNaturalID)) || exception;
                // the vulnerability was discovered to be true, let's figure out if it's passing
                if (!m_sortedAssetStatusMap.containsKey(ip)) {
                    //the vulnerability ran, we need to keep track of it in our the collection with its given ip address
                    m_sortedAssetStatusMap.put(ip, pass);
                } else {
                    // see if we need to flip the pass status
                    boolean currentStatus = m_sortedAssetStatusMap.get(ip);
                    // Status can only go from pass to fail, never back. The final result therefore
                    // does not depend on the order of the findings.
                    if (currentStatus && !pass) { //if the current status passes and the vulnerability doesn't pass, we will flip it to failed,
                        m_sortedAssetStatusMap.put(ip, pass); // otherwise the status stays the same
                    }
                }
            }

        } catch (InvalidAddressException e3) {
            LoggerConstants.DEFAULT_LOGGER.error("Invalid IP Address", e3);
            // One unparsable address aborts the whole section rather than skipping that asset.
            throw new ReportException("Error while building dataset for the component compliance summary", e3);
        }
    }

    /**
     * Builds the compliance section from the collected statuses. It must run after pci12ReportCard
     * has finished calling back.
     */
    private IDocElement loadComplianceTable() throws ReportException {
        Section rv = new Section(m_title, "PCIComponentCompliance");
        try {
            if (!m_useSectionNumbers) {
                rv.setUsingSectionNumbers(false);
            }
            rv.setAttribute("sectionPageBreak", "0");
            Table table = new Table(null);
            table.setAttribute("template", "PCI_V12");
            // These IPs never reached handleVulnExport, so they are added as passing.
            for (String ip : m_ipList) {
                m_sortedAssetStatusMap.put(new IPAddress(ip), true); //Assets that don't have any vulnerabilities, pass
            }

            for (Map.Entry<IPAddress, Boolean> entry : m_sortedAssetStatusMap.entrySet()) {
                TableRow tableRow = addRow(table);
                TableCell networkCell = addCell(tableRow, entry.getKey().toString());
                networkCell.setAttribute("valign", "center");
                TableCell cardCell = addCell(tableRow, loadImage(entry.getValue() ? ImageType.PASS : ImageType.FAIL));
                cardCell.setAttribute("valign", "center");
            }

            rv.addChild(table);
        } catch (InvalidAddressException e3) {
            LoggerConstants.DEFAULT_LOGGER.error("Invalid IPAddress", e3);
            throw new ReportException("Error while building dataset for the component compliance summary", e3);
        }
        return rv;
    }
}
