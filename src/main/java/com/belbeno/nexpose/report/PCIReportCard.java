/*
 * Builds a PCI vulnerability synopsis: a scoring element and a titled section go into the main
 * document, and the data store manager then streams vulnerability listings back through
 * handleVulnListing. Consecutive listings with the same address share one node subsection. Each
 * subsection holds a compliance summary table and a table of vulnerabilities. A new address closes
 * the open node through finishNode, which calls the inherited createPlans. processFixes adds the
 * node's remediation section under its subsection. The fields m_nodeID, m_nodeAddr, m_lastPort,
 * m_lastVulnID, m_secNode and m_vulnTab carry the open node between callbacks. Every label comes
 * from initialize, so it must run before build.
 */
package com.belbeno.nexpose.report;

import com.belbeno.content.service.ContentServiceRegistryFactory;
import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.ElementList;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.UnorderedList;
import com.belbeno.doc.XRef;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.nex.nsc.vulnerability.solution.PatchFix;
import com.belbeno.nex.nsc.vulnerability.solution.RollupFix;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionFix;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.plugin.SolutionUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.TimeUtils;
import com.belbeno.vdb.VulnUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

public class PCIReportCard extends BaseRemediationPlan implements IVulnListingHandler
{
    /**
     * Alternate-id sources queried for each vulnerability; all four are iterated, but only ids
     * from the CVE source reach the references cell.
     */
    private static String[] REF_SOURCES = new String[]{"CVE", "MS", "BID", "SECUNIA"};
    
    /** Localized strings from resource bundle */
    
    private String m_title;
    private String m_severity;
    private String m_pci1;
    private String m_pci2;
    private String m_pci3;
    private String m_pci4;
    private String m_pci5;
    private String m_subtitle;
    private String m_subtitleWithNodeName;
    private String m_name;
    private String m_port;
    private String m_status;
    private String m_ids;
    private String m_vulnerable;
    private String m_vulnerableVersion;
    private String m_notVulnerable;
    private String m_notVulnerableVersion;
    private String m_notVulnerableSuperseded;
    private String m_potential;
    private String m_complianceStatus;
    private String m_passed;
    private String m_failed;
    private String m_passedNonFlashy;
    private String m_failedNonFlashy;
    private String m_os;
    private String m_aliases;
    private String m_noVulnsFound;
    private String m_willAddress;
    
    /**
     * Top-level report card section created in build; every node subsection is added to it.
     */
    private Section m_section;
    /**
     * -1 means no node is currently open. finishNode resets it once the node has been closed.
     */
    private long m_nodeID;
    /**
     * Address of the open node, compared with equals against each listing's address; null means no
     * node is open, so the first listing always opens one.
     */
    private IAddress<?> m_nodeAddr;
    /**
     * Port of the last listing written for the current vulnerability row, or -1 after a reset; it
     * stops the same port from being appended twice.
     */
    private int m_lastPort;
    /**
     * Vulnerability of the last table row; a listing with the same id extends that row instead of
     * adding a new one.
     */
    private VulnerabilityNaturalID m_lastVulnID;
    /**
     * Subsection of the open node; processFixes adds the remediation section to it, so it must
     * still be set when plans are created.
     */
    private Section m_secNode;
    /**
     * Vulnerability table of the open node; it stays null when the node is reported as having no
     * vulnerabilities.
     */
    private Table m_vulnTab;

    /**
     * Labels and message templates for the per-node remediation plans, filled by initialize.
     */
    private String m_nodeRemediationTitle;
    private String m_nodeRemediationTitleWithNodeName;
    private String m_nodeRemediationIntroSingle;
    private String m_nodeRemediationIntroMultiple;
    private String m_remediationStep;
    private String m_estimatedTime;
    private String m_subPlanTitle;
    private String m_noMatchTitle;
    private String m_noMatchDesc;
    private String m_general;

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
    	// Fixed report name, also used in the error message when streaming fails in build.
    	return "Payment Card Industry (PCI) Vulnerability Synopsis (Legacy (1.0) PCI Report)";

    }
    
    /**
     * @return the license option required to provide access to this report, or null if there is no license option required
     */
    public String getLicenseOption()
    {
        // License option this report requires.
        return "PCI";
    }

    /**
     * {@inheritDoc}
     */
    public void initialize(ILegacyReportCreationContext context)
    {
        // Bundle keyed by this class name; getString throws MissingResourceException for any
        // absent key, so every key read below must exist.
        ResourceBundle rb = context.loadResources("com.belbeno.nexpose.report.PCIReportCard");
        
        m_title = rb.getString("title");
        m_severity = rb.getString("severity");
        m_pci1 = rb.getString("pci1");
        m_pci2 = rb.getString("pci2");
        m_pci3 = rb.getString("pci3");
        m_pci4 = rb.getString("pci4");
        m_pci5 = rb.getString("pci5");
        m_subtitle = rb.getString("subtitle");
        m_subtitleWithNodeName = rb.getString("subtitleWithNodeName");
        m_name = rb.getString("name");
        m_port = rb.getString("port");
        m_status = rb.getString("status");
        m_ids = rb.getString("ids");
        m_vulnerable = rb.getString("vulnerable");
        m_notVulnerable = rb.getString("notVulnerable");
        m_vulnerableVersion = rb.getString("vulnerableVersion");
        m_notVulnerableVersion = rb.getString("notVulnerableVersion");
        m_notVulnerableSuperseded = rb.getString("notVulnerableSuperseded");
        m_potential = rb.getString("potential");
        m_complianceStatus = rb.getString("complianceStatus");
        m_passed = rb.getString("passed");
        m_failed = rb.getString("failed");
        m_passedNonFlashy = rb.getString("passedNonFlashy");
        m_failedNonFlashy = rb.getString("failedNonFlashy");
        m_os = rb.getString("os");
        m_aliases = rb.getString("aliases");
        m_noVulnsFound = rb.getString("noVulnsFound");
        m_willAddress = rb.getString("willAddress");
        
        m_nodeRemediationTitle = rb.getString("nodeRemediationTitle");
        m_nodeRemediationTitleWithNodeName = rb.getString("nodeRemediationTitleWithNodeName");
        m_nodeRemediationIntroSingle = rb.getString("nodeRemediationIntroSingle");
        m_nodeRemediationIntroMultiple = rb.getString("nodeRemediationIntroMultiple");
        m_remediationStep = rb.getString("remediationStep");
        m_estimatedTime = rb.getString("estimatedTime");
        m_subPlanTitle = rb.getString("subPlanTitle");
        m_noMatchTitle = rb.getString("noMatchTitle");
        // Preformatted once with the OEM product name as argument {0}; also returned by
        // getNoMatchDescResourceValue.
        m_noMatchDesc = MessageFormat.format(rb.getString("noMatchDesc"), context.getOEMConfig().getProductName());
        m_general = rb.getString("general");

        Object fixes = null;
    }

    /**
     * {@inheritDoc}
     */
    public void build(ILegacyReportCreationContext context) throws ReportException
    {
        // A technicalLevel of "none" suppresses this section entirely; a null, empty or other
        // value builds it.
        String technicalLevel = getProperty("technicalLevel");
        if (technicalLevel != null && technicalLevel.length() > 0)
            if ("none".equals(technicalLevel))
                return;

        Document doc = context.getMainDoc();
        ReportDataStoreManager rdsm = context.getDataStoreManager();
        
        // The scoring element is added before the report card section, so it comes first in
        // document order.
        PCIScoringSystem ss = new PCIScoringSystem("PCIScoringSystem");
        ss.initialize(context);
        doc.addChild(ss);
        
        
        m_section = new Section(m_title, "PCIReportCard");
        m_section.setAttribute("class", "sectionTitle");
        doc.addChild(m_section);
        // Resets per-node state before streaming so a repeated build starts with no open node and
        // the first listing opens one.
        m_nodeID = -1;
        m_nodeAddr = null;
        m_lastPort = -1;
        m_lastVulnID = null;
        m_secNode = null;
        m_vulnTab = null;
        try
        {
            // The data store manager drives the handleVulnListing callbacks with this object as
            // handler; an SQLException is rethrown unchecked with the report name.
            rdsm.pciReportCard(this);
        }
        catch (SQLException e)
        {
            throw new RuntimeException("Error encountered creating section: " + getName(), e);
        }
        
        // The last node is never closed by an address change, so it is closed here to get its
        // remediation plans.
        if (m_nodeID != -1)
            finishNode(context);
    }

    /**
     * Handles one listing; a null vulnID marks a node with no vulnerabilities, which gets a
     * message instead of a table and is closed at once.
     */
    public void handleVulnListing(ILegacyReportCreationContext context, long nodeID, VulnerabilityNaturalID vulnID, short pci, IAddress<?> addr, String service, byte proto, int port, byte status, IDocElement evidence, byte severity, String vulnParam) throws ReportException
    {
        String addrString = addr.toString();
        String status2;
        // Maps the status code to a label; codes 1 and 8 share the not-vulnerable label, and any
        // unlisted code drops the listing before node state changes, so a node whose listings are
        // all dropped gets no subsection.
        switch (status)
        {
            case 1: 
                status2 = m_notVulnerable;
                break;
            case 2: 
                status2 = m_vulnerable;
                break;
            case 3: 
                status2 = m_vulnerableVersion;
                break;
            case 4: 
                status2 = m_notVulnerableVersion;
                break;
            case 8: 
                status2 = m_notVulnerable;
                break;
            case 9: 
                status2 = m_potential;
                break;
            case 15: 
                status2 = m_notVulnerableSuperseded;
                break;
            default: 
                return;
        }

        String vulnTitle = null;
        Vulnerability vuln = null;

        // The title comes from the vulnerability store; when the lookup fails, the raw id is used
        // instead.
        if (vulnID != null)
        {
            vuln = context.getVulnerability(vulnID);
            if (vuln == null)
            {
                System.err.println("*** MISSING VULN: " + vulnID);
                vulnTitle = (String) vulnID.getID();
            }
            else
            {
                vulnTitle = vuln.getName();
            }
        }
        
        // A change of address closes the previous node, which is a no-op if none is open, and
        // opens a new one; for addresses A, A, B, node A is finished when the first B listing
        // arrives.
        if (!addr.equals(m_nodeAddr))
        {
            finishNode(context);
            
            m_nodeID = nodeID;
            m_nodeAddr = addr;
            m_lastVulnID = null;
            m_lastPort = -1;
            
            String[] nodeNames = null;
            
            // A failed name lookup is only logged; names stay null, so the plain subtitle is used
            // and no aliases row is added.
            try
            {
                nodeNames = context.getDataStoreManager().getNodeNames(nodeID);
            }
            catch (SQLException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load node information for node " + nodeID + ".", e);
            }
            
            String title;
            Object[] values;
            // The subtitle shows the first node name only when node names are enabled and at least
            // one exists.
            if (nodeNames != null && nodeNames.length > 0 && context.isNodeNameEnabled()){
                title = m_subtitleWithNodeName;
                values = new Object[]{addrString, nodeNames[0]};
            } else {
                title = m_subtitle;
                values = new Object[]{addrString};
            }

            m_secNode = new Section(MessageFormat.format(title, values), addrString);
            m_secNode.setAttribute("class", "sectionSubtitle");
            
            m_secNode.setAttribute("newPage", "1");
            m_section.addChild(m_secNode);
            
            Table tab = new Table(null);
            m_secNode.addChild(tab);
            
            TableRow row = addRow(tab);
            addCell(row, m_complianceStatus).setAttribute("class", "summaryHeader");
            // The node summary uses the pci value of the listing that opened the node: 2 shows
            // passed, 3 or more shows failed.
            if (pci >= 3)
                addCell(row, m_failed).setAttribute("class", "failedPCI");
            else
                addCell(row, m_passed).setAttribute("class", "passedPCI");
            
            ISystemFingerprint os_fp = null;
            
            try
            {
                os_fp = context.getDataStoreManager().chosenSystemFP(nodeID);
            }
            catch (SQLException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load system fingerprints for node.", e);
            }

            // The OS row appears only when a chosen fingerprint was loaded.
            if (os_fp != null)
            {
                row = addRow(tab);
                addCell(row, m_os).setAttribute("class", "summaryHeader");
                addCell(row, os_fp.toString());
            }
            
            // The aliases row lists every name joined by ", " whether or not node names are
            // enabled; for names web1 and web1.local it reads "web1, web1.local".
            if (nodeNames != null && nodeNames.length > 0)
            {
                row = addRow(tab);
                addCell(row, m_aliases).setAttribute("class", "summaryHeader");
                Text aliases = new Text(nodeNames[0]);
                
                for (int i = 1; i < nodeNames.length; i++)
                {
                    aliases.append(", ");
                    aliases.append(nodeNames[i]);
                }

                addCell(row, aliases);
            }
            
            // With no vulnerability the node gets a message and is closed immediately, so
            // m_vulnTab stays null and the next listing opens a fresh node.
            if (vulnID == null)
            {
                Paragraph p = new Paragraph();
                m_secNode.addChild(p);
                p.addChild(new Text(m_noVulnsFound));
                
                finishNode(context);
                
                return;
            }
            
            // The vulnerability table is wrapped in a paragraph; its six header columns match the
            // six cells added per row below.
            m_vulnTab = new Table(null);
            Paragraph para = new Paragraph();
            para.addChild(m_vulnTab);
            m_secNode.addChild(para);
            row = addRow(m_vulnTab);
            addHeader(row, m_name).setAttribute("width", "37");
            addHeader(row, m_severity).setAttribute("width", "10");
            addHeader(row, m_complianceStatus).setAttribute("width", "10");
            addHeader(row, m_port).setAttribute("width", "9");
            addHeader(row, m_status).setAttribute("width", "10");
            addHeader(row, m_ids).setAttribute("width", "33");
        }

        String pciText;
        // The CSS class is built from the raw value, so pci 4 gives "pci4"; values outside 1 to 5
        // get UNKNOWN text but still a "pciN" class.
        String pciClass = "pci" + Integer.toString(pci);

        switch (pci)
        {
            case 1:
                pciText = m_pci1;
                break;
            case 2:
                pciText = m_pci2;
                break;
            case 3:
                pciText = m_pci3;
                break;
            case 4:
                pciText = m_pci4;
                break;
            case 5:
                pciText = m_pci5;
                break;
            default:
                pciText = "UNKNOWN[PCI:" + pci + "]";
        }
        
        // Collects comma-separated shorthand CVE links; it stays an empty paragraph when the
        // vulnerability is missing or has no CVE ids.
        IDocElement refs = new Paragraph();
        if (vuln != null)
        {
            boolean repeat = false;
            
            for (int i = 0; i < REF_SOURCES.length; i++)
            {
                String source = REF_SOURCES[i]; 
                
                Iterator ids = vuln.getAlternateIds(source);
                while (ids.hasNext())
                {
                    String id = (String) ids.next();
                    
                    // only CVE references are listed
                    if ("CVE".equals(source))
                    {
                        String url = VulnUtils.getAdvisoryURL(source, id);
                        
                        // The first link gets no separator, and each later one is preceded by ",
                        // ".
                        if (repeat)
                        {
                            refs.addChild(new Text(", "));
                        }
                        else
                        {
                            repeat = true;
                        }

                        IDocElement ref = PCIVulnerabilityIndex.getShorthandVulnLink(source, id);
                        refs.addChild(ref);
                    }
                }
            }
        }

        // A new row starts unless the id matches the previous row; the two generic service ids
        // always get their own row. For vulnerability X on port 80 and then X on 443, one row
        // shows both ports.
        if (!vulnID.equals(m_lastVulnID) || "generic-service-version-disclosure".equals(vulnID.getID()) || "generic-service-open".equals(vulnID.getID()))
        {
            m_lastPort = port;
            m_lastVulnID = vulnID;

            TableRow row = addRow(m_vulnTab);
            
            // For the generic service ids, evidence replaces the references cell when it is
            // provided.
            if (("generic-service-version-disclosure".equals(vulnID.getID()) || "generic-service-open".equals(vulnID.getID())) && evidence != null)
                refs = evidence;
            // The name links to the index entry (prefix plus vulnID) only when key sections exist,
            // the prefix is non-empty and the map contains it; otherwise it is plain text.
            Map keySectionMap = new HashMap();
            boolean hasKeySections = getKeySections(context, keySectionMap);
            if (hasKeySections)
            {
                String keySectionPrefix = PCIVulnerabilityIndex.getSectionPrefix();
                if (keySectionPrefix.length() != 0){
                    if (keySectionMap.containsKey(keySectionPrefix)){
                        addCell(row, new XRef(vulnTitle, keySectionPrefix + vulnID));
                    }else{
                        addCell(row, vulnTitle);
                    }
                } else {
                    addCell(row, vulnTitle);
                }
            } else {
                addCell(row, vulnTitle);
            }
            addCell(row, pciText).setAttribute("class", pciClass);
            // Row compliance uses the same threshold as the node summary: pci below 3 passes.
            if (pci < 3)
                addCell(row, m_passedNonFlashy);
            else
                addCell(row, m_failedNonFlashy);
            
            // A port of 0 or less leaves the port cell empty; otherwise it reads port/protocol
            // name.
            if (port > 0)
                addCell(row, Integer.toString(port) + "/" + IPPacket.toProtocolName(proto));
            else
                addCell(row, "");
            addCell(row, status2);
            addCell(row, refs);
        }
        else
        {
            // same vulnerability on another port: append the port to the last row
            if (m_lastPort != port)
            {
                // Walks to the port cell of the last row (index 3) and then to the Text in its
                // first paragraph; the casts assume addCell built that cell as a Paragraph whose
                // first child is Text.
                ElementList rows = m_vulnTab.getChildren();
                TableRow row2 = (TableRow) rows.get(rows.size() - 1);
                ElementList cells = row2.getChildren();

                TableCell cell = (TableCell) cells.get(3);
                cells = cell.getChildren();
                Paragraph para2 = (Paragraph) cells.get(0);
                cells = para2.getChildren();
                Text txt = (Text) cells.get(0);
                
                // A previous port of 0 left the cell empty, so no comma is needed; port 0 followed
                // by 22 gives "22/" plus the protocol name.
                if (m_lastPort != 0)
                    txt.append(", ");
                txt.append(Integer.toString(port));
                txt.append("/");
                txt.append(IPPacket.toProtocolName(proto));

                // Records the appended port so an immediate repeat of the same port is not
                // appended again.
                m_lastPort = port;
            }
        }
    }

    /**
     * Returns the no-match description, already formatted with the product name.
     */
    public String getNoMatchDescResourceValue() {
        return m_noMatchDesc;
    }

    
    /**
     * Does nothing when no node is open; otherwise it creates that node's plans and only then
     * clears the state, so m_secNode is still set while plans are being added.
     */
    private void finishNode(ILegacyReportCreationContext context) throws ReportException
    {
        if (m_nodeID == -1)
        {
            return;
        }
        
        createPlans(context, m_nodeID);
        
        m_nodeID = -1;
        m_nodeAddr = null;
        m_lastPort = -1;
        m_lastVulnID = null;
        m_secNode = null;
        m_vulnTab = null;
    }
    
    /**
     * Adds a remediation section under the node's subsection, with anchor "remediation_" plus the
     * address. Matched groups are rendered first, then unmatched ones. A failed device lookup is
     * logged and falls back to the title without a name.
     */
    protected void processFixes(ILegacyReportCreationContext context, long nodeID, String nodeAddr, Map<String, RemediationGroup> fixes, Map<String, RemediationGroup> noMatchFixes) throws ReportException
    {
        String[] devices = null;
        
        if (context.isNodeNameEnabled()){
            try
            {
                devices = context.getDataStoreManager().getDeviceNames(nodeID);
            }
            catch (SQLException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load device names: " + e.getMessage());
            }
        }
            
        String title;
        Object[] values;
        // The device name appears in the title only when node names are enabled and at least one
        // device name was loaded.
        if (devices != null && devices.length > 0 && context.isNodeNameEnabled()){
            title = m_nodeRemediationTitleWithNodeName;
            values = new Object[]{nodeAddr, devices[0]};
        } else {
            title = m_nodeRemediationTitle;
            values = new Object[]{nodeAddr};
        }

        Section plans = new Section(MessageFormat.format(title, values), "remediation_" + nodeAddr);
        m_secNode.addChild(plans);

        processFixes(plans, fixes, false);
        processFixes(plans, noMatchFixes, true);
    }

    /**
     * Renders fix groups into the given section; unmatched groups are skipped when empty,
     * otherwise they are nested in a no-match section with its description. An empty matched map
     * adds nothing.
     */
    private void processFixes(Section plans, Map<String, RemediationGroup> fixMaps, boolean noMatch)
    {
        Section section;
        Paragraph p;
        if (noMatch)
        {
            if (fixMaps.size() == 0)
            {
                return;
            }
            
            section = new Section(m_noMatchTitle);
            plans.addChild(section);

            p = new Paragraph();
            section.addChild(p);
            p.addChild(new Text(m_noMatchDesc));

            // unmatched groups go under the no-match section
            plans = section;
        }

        // Each group, in sortFixes order, becomes a subsection titled with its appliesTo value, or
        // with the general label when that is null.
        Iterator fixSets = sortFixes(fixMaps).iterator();
        
        while (fixSets.hasNext())
        {
            RemediationGroup fixes = (RemediationGroup) fixSets.next();
            String appliesTo = fixes.getAppliesTo();
            
            if (appliesTo == null)
            {
                appliesTo = m_general;
                section = new Section(appliesTo);
                plans.addChild(section);
            }
            else
            {
                section = new Section(MessageFormat.format(m_subPlanTitle, appliesTo));
                plans.addChild(section);
            }
            
            p = new Paragraph();
            section.addChild(p);
            
            int fixCount = fixes.getStepCount();
            String time = TimeUtils.hms(fixes.getFixSeconds());
            // Picks the singular or plural intro and passes appliesTo, the step count and the
            // total time from TimeUtils.hms; one step of 90 seconds uses the single template with
            // count 1 and hms(90).
            if (fixCount == 1)
                p.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroSingle, appliesTo, new Integer(fixCount), time)));
            else
                p.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroMultiple, appliesTo, new Integer(fixCount), time)));
            
            // Step table with a header row; describe adds one row per step in sortSteps order.
            Table table = new Table(null);
            TableRow row = new TableRow(null);
            table.addChild(row);
            addHeader(row, m_remediationStep);
            addHeader(row, m_estimatedTime).setAttribute("width", "10");
            section.addChild(table);
            

            Iterator steps = sortSteps(fixes).iterator();
            while (steps.hasNext())
            {
                RemediationStep step = (RemediationStep) steps.next();
                describe(step, table);
            }
        }
    }

    /**
     * Builds one step row: patch and rollup fixes become a link titled with the summary, and other
     * fixes become a block with the summary plus details from SolutionUtils. The block is followed
     * by the identifiers of the vulnerabilities the step addresses.
     */
    private void describe(RemediationStep step, Table table)
    {
        IContentServiceRegistry contentServiceRegistry = ((IContentServiceRegistry) ContentServiceRegistryFactory.get(IContentServiceRegistry.class));
        IVulnerabilitySolutionManager vsm = contentServiceRegistry.getVulnerabilitySolutionManager();
        
        IDocElement reference;
        VulnerabilitySolution solution = step.getSolution();
        SolutionFix steps = solution.getFix();
        String summary = solution.getSummary();
        
        if (steps instanceof PatchFix)
        {
            reference = new URLLink(summary, ((PatchFix)steps).getURL());
        }
        else if (steps instanceof RollupFix)
        {
            reference = new URLLink(summary, ((RollupFix)steps).getURL());
        }
        else
        {
            reference = new ContainerBlockElement();
            Paragraph para = new Paragraph();
            para.addChild(new Text(summary));
            reference.addChild(para);

            SolutionUtils.addSolution(vsm, reference, solution, true, false, false);
        }

        UnorderedList ul = null;

        Iterator vulnerabilities = step.getVulns();
        while (vulnerabilities.hasNext())
        {
            Vulnerability vuln = (Vulnerability)vulnerabilities.next();
            Iterator refIds = step.getVulnIdentifiers(vuln);
            while (refIds.hasNext())
            {
                String refId = (String) refIds.next();
                
                // The list is created on the first identifier; a bare link is wrapped in a
                // container so the intro paragraph and list can follow it, and a step with no
                // identifiers keeps the bare reference.
                if (ul == null)
                {
                    ContainerBlockElement newRef;
                    if (reference instanceof ContainerBlockElement)
                    {
                        newRef = (ContainerBlockElement) reference;
                    }
                    else
                    {
                        newRef = new ContainerBlockElement();
                        newRef.addChild(reference);
                        
                        reference = newRef;
                    }
                    
                    Paragraph p = new Paragraph();
                    p.addChild(new Text(m_willAddress));
                    newRef.addChild(p);
                    ul = new UnorderedList();
                    newRef.addChild(ul);
                }
                
                ListItem li = new ListItem();
                ul.addChild(li);
                li.addChild(new Text(refId));
            }
        }

        // The reference fills the step cell, and the estimated time cell uses width 10 to match
        // its header.
        TableRow row = addRow(table, reference);
        addCell(row, new Text(TimeUtils.hms(step.getFixSeconds()))).setAttribute("width", "10");
    }
}
