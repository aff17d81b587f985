/*
 * Builds the legacy PCI vulnerability synopsis section of a cumulative report. It gives each asset
 * or scan node a subsection holding a compliance summary, a vulnerability table and remediation
 * plans. build resets the per-asset state and passes this object to the data store manager's
 * pciReportCard, which is where handleVulnListing calls come from. Each call either opens a new
 * asset subsection when the address changes, or adds or extends a row in the current table. Rows
 * for one asset must arrive together, because a change of address closes the previous asset
 * through finishAsset, which runs createPlans and then clears the shared m_ fields. initialize
 * must run before build so the localized labels are loaded.
 */
package com.belbeno.nexpose.report.cumulative;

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
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.RemediationStep;
import com.belbeno.nexpose.report.ReportException;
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

/**
 * Section handler that turns vulnerability listing rows into PCI tables; createPlans, sortFixes,
 * sortSteps and the addRow, addCell and addHeader helpers are inherited.
 */
public class PCIReportCard extends BaseRemediationPlan implements IVulnListingHandler
{
    /**
     * Alternate-ID sources scanned for each vulnerability's reference cell; in handleVulnListing
     * only identifiers from the CVE source are turned into links.
     */
    private static String[] REF_SOURCES = new String[]{ "CVE", "MS", "BID", "SECUNIA" };

    public PCIReportCard()
    {
    }

    public String getName()
    {
        return "Payment Card Industry (PCI) Vulnerability Synopsis (Legacy (1.0) PCI Report)";
    }

    public String getLicenseOption()
    {
        return "PCI";
    }

    /**
     * Loads every label from the PCIReportCard bundle; ResourceBundle.getString throws
     * MissingResourceException for an absent key, so the bundle must define all of them.
     */
    public void initialize(ILegacyReportCreationContext ctx)
    {
         ResourceBundle bundle = ctx.loadResources("com.belbeno.nexpose.report.PCIReportCard");
         m_title = bundle.getString("title");
         m_severity = bundle.getString("severity");
         m_pci1 = bundle.getString("pci1");
         m_pci2 = bundle.getString("pci2");
         m_pci3 = bundle.getString("pci3");
         m_pci4 = bundle.getString("pci4");
         m_pci5 = bundle.getString("pci5");
         m_subtitle = bundle.getString("subtitle");
         m_subtitleWithNodeName = bundle.getString("subtitleWithNodeName");
         m_name = bundle.getString("name");
         m_port = bundle.getString("port");
         m_status = bundle.getString("status");
         m_ids = bundle.getString("ids");
         m_vulnerable = bundle.getString("vulnerable");
         m_notVulnerable = bundle.getString("notVulnerable");
         m_vulnerableVersion = bundle.getString("vulnerableVersion");
         m_notVulnerableVersion = bundle.getString("notVulnerableVersion");
         m_notVulnerableSuperseded = bundle.getString("notVulnerableSuperseded");
         m_potential = bundle.getString("potential");
         m_complianceStatus = bundle.getString("complianceStatus");
         m_passed = bundle.getString("passed");
         m_failed = bundle.getString("failed");
         m_passedNonFlashy = bundle.getString("passedNonFlashy");
         m_failedNonFlashy = bundle.getString("failedNonFlashy");
         m_os = bundle.getString("os");
         m_aliases = bundle.getString("aliases");
         m_noVulnsFound = bundle.getString("noVulnsFound");
         m_willAddress = bundle.getString("willAddress");
         m_nodeRemediationTitle = bundle.getString("nodeRemediationTitle");
         m_nodeRemediationTitleWithNodeName = bundle.getString("nodeRemediationTitleWithNodeName");
         m_nodeRemediationIntroSingle = bundle.getString("nodeRemediationIntroSingle");
         m_nodeRemediationIntroMultiple = bundle.getString("nodeRemediationIntroMultiple");
         m_remediationStep = bundle.getString("remediationStep");
         m_estimatedTime = bundle.getString("estimatedTime");
         m_subPlanTitle = bundle.getString("subPlanTitle");
         m_noMatchTitle = bundle.getString("noMatchTitle");
         // The no-match pattern is formatted once here with the OEM product name as its first
         // argument, so later uses print the result as plain text.
         m_noMatchDesc = MessageFormat.format(bundle.getString("noMatchDesc"), ctx.getOEMConfig().getProductName());

         m_general = bundle.getString("general");

        Object params = null;
    }

    /**
     * Returns the no-match description already formatted in initialize; it is null if initialize
     * has not run.
     */
    public String getNoMatchDescResourceValue(){
        return m_noMatchDesc;
    }

    /**
     * Adds the PCI scoring element and the section to the main document, then lets the data store
     * drive handleVulnListing on this object.
     */
    public void build(ILegacyReportCreationContext ctx) throws ReportException
    {
        String scale = getProperty("technicalLevel");

        // A technicalLevel of "none" suppresses the whole section, including the scoring element.
        if (scale != null && scale.length() > 0 && "none".equals(scale)) {
             return;
        }

        Document doc = ctx.getMainDoc();
        CumulativeReportDataStoreManager dataStoreManager = ctx.getCumulativeReportDataStoreManager();

        com.belbeno.nexpose.report.PCIScoringSystem custom = new com.belbeno.nexpose.report.PCIScoringSystem("PCIScoringSystem");
        custom.initialize(ctx);
        doc.addChild(custom);

        m_section = new Section(m_title, "PCIReportCard");
        m_section.setAttribute("class", "sectionTitle");
        doc.addChild(m_section);

        // Resets the per-asset state so a repeated build starts with no open asset; -1 marks both
        // no asset and no previous port.
        m_assetOrNodeID = -1;
        m_assetAddr = null;
        m_lastPort = -1;
        m_lastVulnID = null;
        m_secNode = null;
        m_vulnTab = null;

        // SQL failures abort the report as an unchecked exception that carries the section name.
        try {
            dataStoreManager.pciReportCard(this);
        } catch (SQLException e) {
            throw new RuntimeException("Error encountered creating section: " + getName(), e);
        }

        // The last asset has no following address change to close it, so its remediation plans are
        // written here.
        if (m_assetOrNodeID != -1) {
            finishAsset(ctx);
        }
    }

    /**
     * Handles one listing row in three steps: status filtering, switching assets, then either a
     * new table row or a port appended to the previous row. m_assetAddr, m_lastVulnID and
     * m_lastPort carry across calls, so merging happens only when rows are grouped by asset and by
     * vulnerability.
     */
    public void handleVulnListing(
        ILegacyReportCreationContext context,
        long pAssetOrNodeID,
        VulnerabilityNaturalID vulnNaturalID,
        short pciLevel,
        IAddress<?> pAssetAddr,
        String service,
        byte protocol,
        int pPort,
        byte vulnStatus,
        IDocElement element,
        byte vulnFlags,
        String statusString) throws ReportException
    {
        // 1. Map the target address and status to literals for Element.
        String assetAddr = pAssetAddr == null ? "" : pAssetAddr.toString();

        // Codes 1 and 8 both read as not vulnerable. Any unlisted code skips the row before an
        // asset section is opened, so an asset whose rows all have other codes gets no subsection.
        String status;
        switch(vulnStatus) {
            case 1:
                status = m_notVulnerable;
                break;
            case 8:
                status = m_notVulnerable;
                break;
            case 9:
                status = m_potential;
                break;
            case 2:
                status = m_vulnerable;
                break;
            case 3:
                status = m_vulnerableVersion;
                break;
            case 4:
                status = m_notVulnerableVersion;
                break;
            case 15:
                status = m_notVulnerableSuperseded;
                break;
            default:
                // Ignore any other status.
                return;
        }

        // 2. Look up the vulnerability and its title.
        String vulnTitle = null;
        Vulnerability vuln = null;
        // A null ID marks an asset with no vulnerabilities; a vulnerability missing from the
        // context still gets a row, titled by its raw ID.
        if (vulnNaturalID != null) {
            vuln = context.getVulnerability(vulnNaturalID);
            if (vuln == null) {
                System.err.println("*** MISSING VULN: " + vulnNaturalID);
                vulnTitle = (String) vulnNaturalID.getID();
            } else {
                vulnTitle = vuln.getName();
            }
        }

        // 3. Package the data.
        // 3a. Check the target address
        if (!pAssetAddr.equals(m_assetAddr)) {
            // Do we have an Asset that needs to be completed?
            finishAsset(context);

            // The new asset becomes current only after finishAsset has closed the previous one;
            // clearing m_lastVulnID and m_lastPort stops this asset's first row from merging into
            // the old table.
            m_assetOrNodeID = pAssetOrNodeID;
            m_assetAddr = pAssetAddr;
            m_lastVulnID = null;
            m_lastPort = -1;

            String[] vals = null;
            // Names come from nodes in scan-based reports and from assets otherwise; a lookup
            // failure is logged and the asset is shown without names.
            try {
                if(context.getCumulativeReportDataStoreManager().isReportScanBased())
                    vals = context.getCumulativeReportDataStoreManager().getNodeNames(m_assetOrNodeID);
                else
                    vals = context.getCumulativeReportDataStoreManager().getAssetNames(m_assetOrNodeID);
            } catch(SQLException sqlEx) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load asset information for asset/node " + m_assetOrNodeID + ".", sqlEx);
            }

            String subtitle;
            Object[] subtitleParms;
            // The name-bearing subtitle is used only when names exist and node names are enabled;
            // with two names it gets the address plus the first name, while an empty array falls
            // back to the address-only subtitle.
            if ((vals == null || vals.length <= 0) || !context.isNodeNameEnabled()) {
                subtitle = m_subtitle;
                subtitleParms = new Object[]{ assetAddr };
            } else {
                subtitle = m_subtitleWithNodeName;
                subtitleParms = new Object[]{ assetAddr, vals[0] };
            }

            // Each asset subsection starts on a new page and uses the address as its identifier.
            m_secNode = new Section(MessageFormat.format(subtitle, subtitleParms), assetAddr);
            m_secNode.setAttribute("class", "sectionSubtitle");
            m_secNode.setAttribute("newPage", "1");
            m_section.addChild(m_secNode);

            Table tab = new Table(null);
            m_secNode.addChild(tab);

            TableRow tr = addRow(tab);
            TableCell tc = addCell(tr, m_complianceStatus);
            tc.setAttribute("class", "summaryHeader");
            // Compliance comes from the pciLevel of the row that opened the asset and is not
            // recomputed from later rows: 3 or higher fails, lower passes.
            if (pciLevel >= 3) {
                tc = addCell(tr, m_failed);
                tc.setAttribute("class", "failedPCI");
            } else {
                tc = addCell(tr, m_passed);
                tc.setAttribute("class", "passedPCI");
            }

            ISystemFingerprint systemFP = null;
            try{
                if(context.getCumulativeReportDataStoreManager().isReportScanBased())
                    systemFP = context.getCumulativeReportDataStoreManager().nodeChosenSystemFP(pAssetOrNodeID);
                else
                    systemFP = context.getCumulativeReportDataStoreManager().assetChosenSystemFP(pAssetOrNodeID);
            }catch(SQLException sqlEx){
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load system fingerprints for node.", sqlEx);
            }

            // The OS row appears only when a fingerprint was loaded.
            if (systemFP != null) {
                tr = addRow(tab);
                tc = addCell(tr, m_os);
                tc.setAttribute("class", "summaryHeader");
                tc = addCell(tr, systemFP.toString());
            }

            if (vals == null || vals.length <= 0) {
                // Nothing to print.
            } else {
                tr = addRow(tab);
                tc = addCell(tr, m_aliases);
                tc.setAttribute("class", "summaryHeader");

                // Aliases are joined with ", ", so names a, b, c give "a, b, c".
                Text aliases = new Text(vals[0]);
                for (int i = 1; i < vals.length; i++) {
                    aliases.append(", ");
                    aliases.append(vals[i]);
                }
                tc = addCell(tr, aliases);
            }

            // The asset has no findings, so a notice replaces the table and the asset is closed at
            // once. Its plans are built now, and because m_assetAddr is cleared, the next row
            // opens a new asset even at the same address.
            if (vulnNaturalID == null) {
                Paragraph par = new Paragraph();
                m_secNode.addChild(par);
                par.addChild(new Text(m_noVulnsFound));
                finishAsset(context);
                return;
            }

            // The vulnerability table sits inside a paragraph and has six columns; the port column
            // at index 3 is the one that later rows edit in place.
            m_vulnTab = new Table(null);
            Paragraph par = new Paragraph();
            par.addChild(m_vulnTab);
            m_secNode.addChild(par);

            TableRow vulnTR = addRow(m_vulnTab);
            TableCell header = addHeader(vulnTR, m_name);
            header.setAttribute("width", "37");
            header = addHeader(vulnTR, m_severity);
            header.setAttribute("width", "10");
            header = addHeader(vulnTR, m_complianceStatus);
            header.setAttribute("width", "10");
            header = addHeader(vulnTR, m_port);
            header.setAttribute("width", "9");
            header = addHeader(vulnTR, m_status);
            header.setAttribute("width", "10");
            header = addHeader(vulnTR, m_ids);
            header.setAttribute("width", "33");
        }

        // score becomes the CSS class of the severity cell; pciLevel 4 gives "pci4". Levels
        // outside 1 to 5 show an UNKNOWN marker but still get a class such as "pci0".
        String score = "pci" + Integer.toString(pciLevel);
        String scoreMsg;
        switch(pciLevel)
        {
            case 1:
                scoreMsg = m_pci1;
                break;
            case 2:
                scoreMsg = m_pci2;
                break;
            case 3:
                scoreMsg = m_pci3;
                break;
            case 4:
                scoreMsg = m_pci4;
                break;
            case 5:
                scoreMsg = m_pci5;
                break;
            default:
                scoreMsg = "UNKNOWN[PCI:" + pciLevel + "]";
                break;
        }

        // Now add the vulnerability.

        // Generate the cross-references to the Vuln DB
        IDocElement reflist = new Paragraph();
        // Builds the ID cell from CVE alternate IDs; two CVE IDs give a link, then ", ", then a
        // second link.
        if (vuln != null) {
            boolean any = false;
            for (int i = 0; i < REF_SOURCES.length; i++) {
                String source = REF_SOURCES[i];
                for (Iterator<String> iter = vuln.getAlternateIds(source); iter.hasNext(); ) {
                    String id = iter.next();
                    if ("CVE".equals(source)) {
                        VulnUtils.getAdvisoryURL(source, id);
                        if (any) {
                            reflist.addChild(new Text(", "));
                        } else {
                            any = true;
                        }
                        reflist.addChild(com.belbeno.nexpose.report.PCIVulnerabilityIndex.getShorthandVulnLink(source, id));
                    }
                }
            }
        }

        // Is this the same vulnerability and only a different port?
        if (vulnNaturalID.equals(m_lastVulnID) && !"generic-service-version-disclosure".equals(vulnNaturalID.getID()) && !"generic-service-open".equals(vulnNaturalID.getID())) {
            // Same vulnerability on a different port: the last row's port text is extended instead
            // of adding a row, while generic-service IDs are excluded so each of their ports keeps
            // its own row. Only a port equal to the previous one is dropped, so ports 80, 443, 80
            // in that order list 80 twice.
            if (m_lastPort != pPort) {
                ElementList rowList = m_vulnTab.getChildren();
                TableRow tRow = (TableRow)rowList.get(rowList.size() - 1);
                ElementList cellList = tRow.getChildren();
                // The casts require the port cell to hold a Paragraph whose first child is a Text,
                // so changing the column order or how cells are built breaks this.
                TableCell portCell = (TableCell)cellList.get(3);
                Text portID = (Text)((Paragraph)portCell.getChildren().get(0)).getChildren().get(0);
                // A previous port of 0 left the cell empty, so no separator is added; after port
                // 80, port 443 appends ", 443/" and the protocol name.
                if (m_lastPort != 0) {
                    portID.append(", ");
                }
                portID.append(Integer.toString(pPort));
                portID.append("/");
                portID.append(IPPacket.toProtocolName(protocol));
                m_lastPort = pPort;
            }
        } else {
            // A different vulnerability, or a generic-service one, starts a new row and becomes
            // the merge target for the rows that follow.
            m_lastPort = pPort;
            m_lastVulnID = vulnNaturalID;
            TableRow vulnTR = addRow(m_vulnTab);
          String title = vulnTitle;

          // For generic-service IDs, the element passed by the caller, when present, replaces the
          // reference links in the ID column.
          if ("generic-service-version-disclosure".equals(vulnNaturalID.getID()) || "generic-service-open".equals(vulnNaturalID.getID())) {
            if (element != null) {
              reflist = element;
            }
          }

          // Link the title to the vulnerability index section when that section is present.
          Map<String,String> attrs = new HashMap<String,String>();
          // The return value of getKeySections selects internal linking. The title becomes a
          // cross-reference to the index prefix plus the vulnerability ID only when that prefix is
          // non-empty and is a key in attrs.
          boolean isInternal = getKeySections(context, attrs);
          if (!isInternal) {
            addCell(vulnTR, title);
          } else {
            String prefix = com.belbeno.nexpose.report.PCIVulnerabilityIndex.getSectionPrefix();
            if (prefix.length() != 0 && attrs.containsKey(prefix)) {
              addCell(vulnTR, new XRef(title, prefix + vulnNaturalID));
            } else addCell(vulnTR, title);
          }
            // The severity cell is styled by score; the compliance cell uses the same threshold of
            // level 3 as the asset summary.
            addCell(vulnTR, scoreMsg).setAttribute("class", score);
            addCell(vulnTR, (pciLevel >= 3) ? m_failedNonFlashy : m_passedNonFlashy);
          // A port of 0 or below leaves the port cell empty.
          if (m_lastPort > 0) {
            addCell(vulnTR, Integer.toString(m_lastPort) + "/" + IPPacket.toProtocolName(protocol));
          } else {
            addCell(vulnTR, "");
          }

            addCell(vulnTR, status);
            addCell(vulnTR, reflist);
        }
    }

    /**
     * Closes the open asset by building its remediation plans. With no open asset it returns at
     * once, so the extra calls from handleVulnListing and build do no further work.
     */
    private void finishAsset(ILegacyReportCreationContext ctx) throws ReportException
    {
        if (m_assetOrNodeID == -1) {
            // There were no previous assets.
            return;
        }

        // createPlans runs before m_secNode is cleared, because processFixes adds its sections to
        // m_secNode.
        createPlans(ctx, m_assetOrNodeID);

        // Blank out the non-necessary fields.
        m_assetOrNodeID = -1;
        m_assetAddr = null;
        m_lastPort = -1;
        m_lastVulnID = null;
        m_secNode = null;
        m_vulnTab = null;
    }

    /**
     * Adds one remediation section under the open asset's subsection, with matched groups first
     * and unmatched ones after; m_secNode must still refer to the asset being closed.
     */
    protected void processFixes(ILegacyReportCreationContext ctx,
                                long pAssetOrNodeID,
                                String addr,
                                Map<String, RemediationGroup> groups,
                                Map<String, RemediationGroup> unmatched) throws ReportException
    {
        String deviceNames[] = null;

        // Device names are fetched only when node names are enabled; a failure is logged with its
        // message and the title falls back to the address-only form.
        if (ctx.isNodeNameEnabled()) {
            try {
                deviceNames = ctx.getCumulativeReportDataStoreManager().getDeviceNames(pAssetOrNodeID);
            } catch (SQLException sqlEx) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to load device names: " + sqlEx.getMessage());
            }
        }

        String title;
        Object[] titleParms;
        if(deviceNames == null || deviceNames.length <= 0 || !ctx.isNodeNameEnabled()) {
            title = m_nodeRemediationTitle;
            titleParms = new Object[]{ addr };
        } else {
            title = m_nodeRemediationTitleWithNodeName;
            titleParms = new Object[]{ addr, deviceNames[0] };
        }
        Section company;
        company = new Section(MessageFormat.format(title, titleParms), "remediation_" + addr);
        m_secNode.addChild(company);
        processFixes(company, groups, false);
        processFixes(company, unmatched, true);
    }

    /**
     * Writes one subsection per group, each with an intro sentence and a table of steps and their
     * times. Unmatched groups are wrapped in a no-match section with its description, and an empty
     * unmatched map adds nothing.
     */
    private void processFixes(Section parent,
                              Map<String, RemediationGroup> groups,
                              boolean doUnmatched)
    {
        if (doUnmatched) {
            if (groups.size() == 0) return;

            Section unmatched = new Section(m_noMatchTitle);
            parent.addChild(unmatched);

            // Describe the fixes that do not match.
            Paragraph par = new Paragraph();
            unmatched.addChild(par);
            par.addChild(new Text(m_noMatchDesc));

            parent = unmatched;
        }

        // List the fixes
        for (RemediationGroup group : sortFixes(groups)) {
            Section plan;

            String appliesto = group.getAppliesTo();
            // A group with no appliesTo uses the general label both as its title and as the first
            // argument of the intro.
            if (appliesto == null) {
                appliesto = m_general;
                plan = new Section(appliesto);
                parent.addChild(plan);
            } else {
                plan = new Section(MessageFormat.format(m_subPlanTitle, appliesto));
                parent.addChild(plan);
            }

            Paragraph par = new Paragraph();
            plan.addChild(par);

            // The intro arguments are appliesTo, the step count and the total time from
            // TimeUtils.hms. The single pattern is used only when the count is exactly 1, so 0
            // steps use the multiple pattern.
            int count = group.getStepCount();
            String time = TimeUtils.hms(group.getFixSeconds());

            if (count == 1) {
                par.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroSingle, appliesto, new Integer(count), time)));
            } else {
                par.addChild(new Text(MessageFormat.format(m_nodeRemediationIntroMultiple, appliesto, new Integer(count), time)));
            }

            // The steps table gets its header row first; describe then appends one row per step in
            // sortSteps order.
            Table tab = new Table(null);
            TableRow tr = new TableRow(null);
            tab.addChild(tr);

                  addHeader(tr, m_remediationStep);
                  addHeader(tr, m_estimatedTime).setAttribute("width", "10");
                  plan.addChild(tab);

            for (RemediationStep step : sortSteps(group)) {
                     describe(step, tab);
            }
        }
    }

    /**
     * Adds one row to headTab: the solution summary, followed by the identifiers of the
     * vulnerabilities it addresses, and then the step's estimated fix time.
     */
    private void describe(RemediationStep step, Table headTab)
    {
        ContainerBlockElement solutionBody;
        IDocElement summaryLine;

        // Look up the solution manager used to render the solution details
        IContentServiceRegistry registry = (IContentServiceRegistry)ContentServiceRegistryFactory.get(IContentServiceRegistry.class);
        IVulnerabilitySolutionManager solutionManager = registry.getVulnerabilitySolutionManager();

        VulnerabilitySolution solution = step.getSolution();
        SolutionFix fix = solution.getFix();

        String summary = solution.getSummary();
        // Patch and rollup fixes render as a link to their URL; any other fix renders a summary
        // paragraph plus the solution details added through the solution manager.
        if (fix instanceof PatchFix) {
            summaryLine = new URLLink(summary, ((PatchFix) fix).getURL());
        } else if (fix instanceof RollupFix) {
            summaryLine = new URLLink(summary, ((RollupFix) fix).getURL());
        } else {
            summaryLine = new ContainerBlockElement();
            Paragraph par = new Paragraph();
            par.addChild(new Text(summary));
            summaryLine.addChild(par);
            SolutionUtils.addSolution(solutionManager, summaryLine, solution, true, false, false);
        }

        // List the vulnerabilities this step addresses.
        UnorderedList unorderedList = null;
        for (Iterator<Vulnerability> vulns = step.getVulns(); vulns.hasNext();) {
            Vulnerability vuln = vulns.next();

            for (Iterator<String> aliases = step.getVulnIdentifiers(vuln); aliases.hasNext();) {
                String alias = aliases.next();

                // The heading and list are created on the first identifier only, so a step with no
                // identifiers shows just its summary. A bare link is first wrapped in a container
                // so the list can follow it in the same cell.
                if (unorderedList == null) {
                    if (summaryLine instanceof ContainerBlockElement) {
                        solutionBody = (ContainerBlockElement) summaryLine;
                    } else {
                        solutionBody = new ContainerBlockElement();
                        solutionBody.addChild(summaryLine);
                        summaryLine = solutionBody;
                    }

                    Paragraph par = new Paragraph();
                    par.addChild(new Text(m_willAddress));
                    solutionBody.addChild(par);

                    unorderedList = new UnorderedList();
                    solutionBody.addChild(unorderedList);
                }

                ListItem item = new ListItem();
                unorderedList.addChild(item);
                item.addChild(new Text(alias));
            }
        }

        // The time cell width of 10 matches the estimated-time header set in processFixes.
        TableRow tr = addRow(headTab, summaryLine);
        TableCell cell = addCell(tr, new Text(TimeUtils.hms(step.getFixSeconds())));
        cell.setAttribute("width", "10");
    }

    /**
     * Current asset or node ID; -1 when no asset is open, which both finishAsset and build test.
     */
    private long m_assetOrNodeID;
    private IAddress<?> m_assetAddr;
    /**
     * Last port written for m_lastVulnID: -1 after a reset, and 0 when the row had no port, which
     * suppresses the comma when the next port is appended.
     */
    private int m_lastPort;
    /**
     * ID of the vulnerability on the last table row; handleVulnListing compares it against each
     * new row to choose between merging and adding a row.
     */
    private VulnerabilityNaturalID m_lastVulnID;
    private Section m_section;
    /**
     * Subsection of the open asset; it and m_vulnTab are null between assets.
     */
    private Section m_secNode;
    private Table m_vulnTab;

    /* ** These strings have been internationalized. ** */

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
}
