/*
 * Builds the executive summary section of a PCI report and adds it to the report's main document.
 * initialize must run first, since it loads every localized string and sets up the remediation
 * helper. build fills m_ipList with every IP address and then passes this object to
 * pci12ReportCard as its IVulnExportHandler, so results arrive through handleVulnExport. That
 * method fills the per-asset pass/fail map, the score-keyed vulnerability rows and the
 * directory-browsing notes. build then loads remote-service records and remediation sections, and
 * appends the scan info, compliance, vulnerability detail and special notes subsections, in that
 * order.
 */
package com.belbeno.nexpose.report;

import com.google.common.collect.Iterators;
import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPPacket;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.plugin.Vulnerability;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Builds the PCI Executive Summary Report
 */
@Deprecated
public class PCIExecutiveSummaryReportV12 extends BasePCIReportSection implements IVulnExportHandler
{
    /**
     * Localized titles, labels and column headers, all read from the class's resource bundle in
     * initialize; each stays null until initialize has run.
     */
    private String m_mainTitle;
    private String m_tableHeader1;
    private String m_tableHeader2;
    private String m_ipLabel;
    private String m_tableHeader3;
    private String m_ipAddressCol;
    private String m_vulnNotedCol;
    private String m_severityCol;
    private String m_cvssScoreCol;
    private String m_undefinedCVE;
    private String m_compliance;
    private String m_exceptionClause;
    private String m_consolidationHeader;

    private String m_tableHeader4;
    private String m_noteCol;
    private String m_itemNotedCol;
    private String m_scanDeclaration;
    private String m_scanDescription;
    /**
     * Column widths are kept as strings and passed unchanged as the width attribute of table
     * cells, so their format is whatever the resource bundle supplies.
     */
    private String m_cveColumnWidth;
    private String m_vulnExceptionColumnWidth;
    private String m_dosExceptionClause;
    private String m_dirBrowsingNote;
    private String m_dirBrowsingItem;
    private String m_specialNotesAddressColumnWidth;
    private String m_dirBrowsingNoteRef;
    private String m_remoteSoftwareNoteRef;
    private String m_remoteSoftwareNote;
    private String m_remoteSoftwareItem;
    private String m_specialNotesItemColumnWidth;
    private String m_specialNotesNoteColumnWidth;
    private String m_specialNotesDeclarationColumnWidth;

    private String m_notedBy;
    /**
     * Overall PCI status per asset IP, where true means passing. An entry can change from true to
     * false but never back. Insertion order follows the order in which results first arrive, and
     * that is also the row order of the compliance table.
     */
    private Map<String, Boolean> m_assetStatusMap = new LinkedHashMap<String, Boolean>();
    /**
     * Vulnerability rows per IP, each keyed by its PCI-adjusted CVSS score. The lists are appended
     * in arrival order and sorted by descending score only when the detail tables are rendered.
     */
    private final Map<String, List<Pair<Double, VulnNotedObject>>> m_sortedVulnsData = new LinkedHashMap<String, List<Pair<Double, VulnNotedObject>>>();
    /**
     * Working list of IPs. handleVulnExport removes each IP that receives any result, so once
     * results are in it holds only assets with no results.
     */
    private List<String> m_ipList;
    /**
     * Full copy of the IP list taken before any removals; it sets the order of the per-IP special
     * notes subsections.
     */
    private List<String> m_allIPList;
    private PCIRemediationSynopsis m_solnProcessor;
    /**
     * Remediation consolidation section per node IP, written by
     * PCIRemediationSynopsis.processFixes. A later call for the same IP replaces the earlier
     * section.
     */
    private Map<String, Section> m_assetRemediationMap = new LinkedHashMap<String, Section>();

    /**
     * Directory-browsing notes grouped by IP, then by port, so there is one note per IP and port
     * combination, holding every instance key found on it.
     */
    private final Map<String, Map<Integer, SpecialNote>> m_sortedSpecialNotes = new LinkedHashMap<String, Map<Integer, SpecialNote>>();
    /**
     * Tag name matched against vulnerabilities with hasTag to decide whether a result also
     * produces a directory-browsing special note.
     */
    private static final String VULN_TAG_DIR_BROWSING = "Directory Browsing";

    /**
     * Remote service records per IP. build replaces the whole map, so the empty map set here only
     * matters if rendering runs without build.
     */
    private Map<String, Set<PCIRemoteServiceSpecialNotes>> m_remoteServicesMap = new LinkedHashMap<String, Set<PCIRemoteServiceSpecialNotes>>();

    @Override
    public void initialize(ILegacyReportCreationContext ctx) throws SiloServiceException
    {
        super.initialize(ctx);
        // Bundle keys are looked up by name below; a missing key makes getString throw and stops
        // initialization.
        ResourceBundle bundle = ctx.loadResources(PCIExecutiveSummaryReportV12.class.getName());
        String titleString = bundle.getString("mainTitle");
        String pciasvName = ctx.getOEMConfig().getPCIASVName();

        // If no ASV name is configured, the vendor name is used instead. Either way the value is
        // the first argument to the title pattern.
        if (pciasvName == null)
        {
            pciasvName = ctx.getOEMConfig().getVendorName();
        }

        m_mainTitle = MessageFormat.format(titleString, pciasvName);
        m_tableHeader1 = bundle.getString("tableHeader1");
        m_tableHeader2 = bundle.getString("tableHeader2");
        m_ipLabel = bundle.getString("ipAddress");
        m_ipAddressCol = bundle.getString("ipAddressCol");
        m_tableHeader3 = bundle.getString("tableHeader3");
        m_vulnNotedCol = bundle.getString("vulnNoted");
        m_severityCol = bundle.getString("severity");
        m_cvssScoreCol = bundle.getString("cvssScore");
        m_compliance = bundle.getString("compliance");
        m_exceptionClause = bundle.getString("exceptionsClause");
        m_consolidationHeader = bundle.getString("consolidation");
        m_tableHeader4 = bundle.getString("tableHeader4");
        m_noteCol = bundle.getString("note");
        m_itemNotedCol = bundle.getString("itemNoted");
        m_scanDeclaration = bundle.getString("scanDeclaration");
        m_scanDescription = bundle.getString("scanDescription");
        m_undefinedCVE = bundle.getString("undefinedCVE");
        m_cveColumnWidth = bundle.getString("cveColumnWidth");
        m_vulnExceptionColumnWidth = bundle.getString("vulnExceptionColumnWidth");
        m_dosExceptionClause = bundle.getString("dosExceptionClause");
        m_notedBy = bundle.getString("notedBy");
        m_dirBrowsingNote = bundle.getString("dirBrowsingNote");
        m_dirBrowsingItem = bundle.getString("dirBrowsingItem");
        m_specialNotesAddressColumnWidth = bundle.getString("specialNotesAddressColumnWidth");
        m_dirBrowsingNoteRef = bundle.getString("dirBrowsingNoteRef");
        m_specialNotesItemColumnWidth = bundle.getString("specialNotesItemColumnWidth");
        m_specialNotesNoteColumnWidth = bundle.getString("specialNotesNoteColumnWidth");
        m_specialNotesDeclarationColumnWidth = bundle.getString("specialNotesDeclarationColumnWidth");
        m_remoteSoftwareItem = bundle.getString("remoteAccessSoftwareItem");
        m_remoteSoftwareNoteRef = bundle.getString("remoteAccessSoftwareNoteRef");
        m_remoteSoftwareNote = bundle.getString("remoteAccessSoftwareNote");

        // The remediation helper is created and initialized here because build calls its build
        // method, and it needs the same context.
        m_solnProcessor = new PCIRemediationSynopsis();
        m_solnProcessor.initialize(ctx);
    }

    @Override
    public void finish(ILegacyReportCreationContext ctx)
    {
        // Only delegates; this class keeps no per-run state that needs releasing here.
        super.finish(ctx);
    }

    @Override
    public void build(ILegacyReportCreationContext ctx) throws ReportException
    {
        try
        {
            ReportDataStoreManager dbm = ctx.getDataStoreManager();

            // Get the list of ips for the report
            m_ipList = dbm.getAllIPs();
            // m_ipList must be assigned before pci12ReportCard runs, because handleVulnExport
            // removes from it during that call. The copy keeps the complete list for the special
            // notes.
            m_allIPList  = new ArrayList<String>(m_ipList);

            // Add all fail vulns for all IP addresses to the datastructure
            dbm.pci12ReportCard(this, true);
            // pci12ReportCard has already delivered its results to handleVulnExport, with this
            // object as the handler, by the time this line runs. The remote-service map is read
            // afterwards and replaces the field.
            m_remoteServicesMap = dbm.pciRemoteServices();
            // The synopsis fills m_assetRemediationMap through its processFixes override. That map
            // must be filled before loadVulnNotesElement reads it below.
            m_solnProcessor.build(ctx);
            buildScanStatusData(ctx);
        }
        catch (SQLException e)
        {
            // A SQL failure during data collection aborts the build before any element is added to
            // the main document.
            throw new ReportException("Problem building dataset for the executive summary", e);
        }

        Document mainDoc = ctx.getMainDoc();
        // The document title is cleared; the visible heading comes from mainSection, which uses
        // the formatted m_mainTitle.
        mainDoc.setTitle("");

        Section mainSection = new Section(m_mainTitle);
        mainSection.setUsingSectionNumbers(false);
        // Subsections are added in a fixed order: scan info, compliance status, vulnerability
        // details, special notes.
        mainSection.addChild(loadScanInfoTable());
        mainSection.addChild(loadComplianceTable());
        mainSection.addChild(loadVulnNotesElement(ctx));
        mainSection.addChild(loadSpecialNotesTable(ctx));

        mainDoc.addChild(mainSection);
    }

    @Override
    public String getName()
    {
        return "Payment Card Industry (PCI) Executive Summary";
    }

    /**
     * Records a vulnerability result for an asset. The asset's pass/fail status is updated, and vulnerable
     * or excepted results are added to the vulnerability rows and, for directory browsing, the special notes.
     */
    @Override
    public void handleVulnExport(ILegacyReportCreationContext ctx, long scanId, long siteId, VulnerabilityNaturalID vulnId,
            short serviceId, String hostIP, String hostName, byte protocol, int port, byte vulnStatus,
            IDocElement elem, byte exception, String exceptionDetails, long sourceId, String vkey, String vreviewr) throws ReportException
    {
        // Removing the IP here keeps it out of the no-results rows of the compliance table, which
        // stops an asset from appearing twice. Removing an IP that is not in the list, or was
        // already removed, changes nothing.
        m_ipList.remove(hostIP);

        // A result is recorded as a vulnerability row if it is in a vulnerable class or if an
        // exception is active for it, even when it is not vulnerable.
        boolean exceptionActive = isExceptionStatus(exception);
        if (VulnStatusUtils.isVulnerableClass(vulnStatus) || exceptionActive)
        {
            // Add vulnerability to the list for the this individual vulnerability
            Vulnerability vuln = ctx.getVulnerability(vulnId);
            double cvssscore = vuln.getPCIAdjustedCVSSScore();
            // A row passes when the vulnerability does not fail PCI compliance or has an active
            // exception. For example, a failing vulnerability with an active exception still
            // yields passstatus true.
            boolean passstatus = !failsPCICompliance(vuln) || exceptionActive;

            // The first result sets the asset's status, and later results can only change it from
            // true to false. For example, results pass, fail, pass leave the asset at true, then
            // false, then still false.
            if(!m_assetStatusMap.containsKey(hostIP))
            {
                m_assetStatusMap.put(hostIP, passstatus);
            }
            else
            {
                if(m_assetStatusMap.get(hostIP) && !passstatus)
                {
                    m_assetStatusMap.put(hostIP, false);
                }
            }
            // CVE identifiers come first, then NVD identifiers, joined with ", " into a single
            // text that also ends with the vulnerability name.
            Iterator<String> cveRefIter = Iterators.concat(vuln.getAlternateIds("CVE"), vuln.getAlternateIds("NVD"));
            StringBuilder vulnerr = new StringBuilder();
            if (cveRefIter != null)
            {
                while (cveRefIter.hasNext())
                {
                    if (vulnerr.length() != 0)
                    {
                        vulnerr.append(", ");
                    }
                    vulnerr.append(cveRefIter.next().toString());
                }
            }
            // With no identifiers the undefined-CVE label is used, so the cell reads that label, a
            // comma, then the name. With identifiers A and B and name N it reads "A, B, N".
            if (vulnerr.length() == 0) {
                vulnerr.append(m_undefinedCVE);
            }

            vulnerr.append(", ");
            vulnerr.append(vuln.getName());

            // The score in the pair is used both for descending sorting and for the score column.
            // The row data keeps the exception code, reason, port, protocol, instance key and
            // reviewer for rendering.
            Pair<Double, VulnNotedObject> vulnpair = new Pair<Double, VulnNotedObject>(cvssscore,
                                                                                       new VulnNotedObject(vulnId,
                                                                                                           vulnerr.toString(),
                                                                                                           exception,
                                                                                                           exceptionDetails,
                                                                                                           port,
                                                                                                           protocol,
                                                                                                           vkey,
                                                                                                           vreviewr));

            List<Pair<Double, VulnNotedObject>> list = m_sortedVulnsData.get(hostIP);
            if (list == null)
            {
                list = new ArrayList<Pair<Double, VulnNotedObject>>();
                m_sortedVulnsData.put(hostIP, list);
            }

            list.add(vulnpair);
            // Directory-browsing vulnerabilities also add a special note. Results on the same IP
            // and port share one note, so two instance keys found on port 80 of one host become
            // one note with two items.
            if (vuln.hasTag(VULN_TAG_DIR_BROWSING))
            {
                Map<Integer, SpecialNote> portSpecialNotes = m_sortedSpecialNotes.get(hostIP);
                if (portSpecialNotes == null)
                {
                    portSpecialNotes = new LinkedHashMap<Integer, SpecialNote>();
                    m_sortedSpecialNotes.put(hostIP, portSpecialNotes);
                }
                SpecialNote note = portSpecialNotes.get(port);
                if(note == null)
                {
                     note = new SpecialNote(hostIP + ":" + port, m_dirBrowsingNoteRef);
                     portSpecialNotes.put(port, note);
                }
                // Items go into a set, so a repeated instance key for the same IP and port is
                // listed only once.
                note.addItemNoted(vkey);
            }
        }
        else
        {
            // A non-vulnerable result marks the asset as passing unless it already has a status
            if (!m_assetStatusMap.containsKey(hostIP))
            {
                m_assetStatusMap.put(hostIP, true);
            }
        }
    }

    private IDocElement loadScanInfoTable()
    {
        String custname = "";
        String qsaName = "";

        Section sec = new Section(m_tableHeader1);
        sec.setUsingSectionNumbers(false);

        Table table = new Table(null);

        TableRow row = addRow(table);

        // If merchant or QSA information is absent, the matching cell is formatted with an empty
        // name.
        if (getMerchantInfo() != null)
        {
            custname = getMerchantInfo().getCompanyName().toString();
        }

        if (getQSAInfo() != null)
        {
            qsaName = getQSAInfo().getCompanyName().toString();
        }

        // Each label is a MessageFormat pattern that takes one argument: the customer name, the
        // ASV company name, or a date string.
        addCell(row, MessageFormat.format(m_scanCustomerLabel, custname));
        addCell(row, MessageFormat.format(m_asvCustomerLabel, qsaName));

        row = addRow(table);

        addCell(row, MessageFormat.format(m_dateCompletedLabel, getDateCompletedString()));
        addCell(row, MessageFormat.format(m_scanExpirationLabel, getDateExpiredString()));

        sec.addChild(table);

        return sec;
    }

    /**
     * Builds one row per asset with a PASS and a FAIL image cell, where exactly one of the two is
     * checked.
     */
    private IDocElement loadComplianceTable() throws ReportException
    {
        Section sec = new Section(m_tableHeader2);
        Table table = new Table(null);
        sec.setUsingSectionNumbers(false);

        // IPs still in m_ipList received no results at all and are always shown as passing. They
        // are listed before the assets that have recorded statuses.
        for (String ipaddress : m_ipList)
        {
            TableRow row = addRow(table);
            addCell(row, MessageFormat.format(m_ipLabel, ipaddress));
            addCell(row, loadImage(ImageType.PASS_CHECKED));
            addCell(row, loadImage(ImageType.FAIL_UNCHECKED));
        }

        for (Map.Entry<String, Boolean> entry : m_assetStatusMap.entrySet())
        {
            TableRow row = addRow(table);
            addCell(row, MessageFormat.format(m_ipLabel, entry.getKey()));

            if (entry.getValue())
            {
                addCell(row, loadImage(ImageType.PASS_CHECKED));
                addCell(row, loadImage(ImageType.FAIL_UNCHECKED));
            }
            else
            {
                addCell(row, loadImage(ImageType.PASS_UNCHECKED));
                addCell(row, loadImage(ImageType.FAIL_CHECKED));
            }
        }

        sec.addChild(table);

        return sec;
    }

    /**
     * Returns a section with one detail table per asset that has vulnerability rows, each followed
     * by that asset's remediation consolidation section if one exists.
     */
    private IDocElement loadVulnNotesElement(ILegacyReportCreationContext ctx)
    {
        Section vulnDetailsSection = new Section(m_tableHeader3);
        vulnDetailsSection.setUsingSectionNumbers(false);

        // With no rows at all, a table with headers and one blank row is still emitted. The blank
        // cells exist only to carry the column width attributes.
        if (m_sortedVulnsData.isEmpty())
        {
            Table table = newTable(new String[] {m_ipAddressCol, m_vulnNotedCol, m_severityCol, m_cvssScoreCol, m_compliance,
                                          m_exceptionClause}, true);

            TableRow row = addRow(table);
            // In this case we are initializing all cells in this for the purpose of setting the column width attribute
            addCell(row, "");
            addCell(row, "").setAttribute("width", m_cveColumnWidth);
            addCell(row, "");
            addCell(row, "");
            addCell(row, "");
            addCell(row, "").setAttribute("width", m_vulnExceptionColumnWidth);

            vulnDetailsSection.addChild(table);
        }

        // Tables appear in the order each IP first received a vulnerable or excepted result.
        for (Map.Entry<String, List<Pair<Double, VulnNotedObject>>> entry : m_sortedVulnsData.entrySet())
        {
            Table vulnTable = newTable(new String[] {m_ipAddressCol, m_vulnNotedCol, m_severityCol, m_cvssScoreCol, m_compliance,
                    m_exceptionClause}, true);
            String ipAddress = entry.getKey().toString();
            List<Pair<Double, VulnNotedObject>> asset = entry.getValue();

            // The comparator swaps its arguments to get descending order, so scores 4.0, 9.3 and
            // 6.1 render as 9.3, 6.1, 4.0. Collections.sort is stable, so equal scores keep their
            // arrival order. The sort changes the stored list in place.
            Collections.sort(asset, new Comparator<Pair<Double, VulnNotedObject>>()
            {
                @Override
                public int compare(Pair<Double, VulnNotedObject> o1, Pair<Double, VulnNotedObject> o2 )
                {
                    // swap the arguments to get reverse sort order (descending order)
                    return Double.compare(o2.getA(), o1.getA());
                }
            });

            for (Pair<Double, VulnNotedObject> pair : asset)
            {
                // The vulnerability definition is fetched again by ID because the row data keeps
                // only the ID, and severity, compliance and DoS checks need the full object.
                addVulnRow(pair, vulnTable, ctx.getVulnerability(pair.getB().getVulnID()), ipAddress);
            }

            vulnDetailsSection.addChild(vulnTable);
            // A consolidation section is added only for IPs that the remediation helper processed.
            Section consolidationSec = m_assetRemediationMap.get(ipAddress);

            if (consolidationSec != null)
            {
                vulnDetailsSection.addChild(consolidationSec);
            }
        }

        return vulnDetailsSection;
    }

    /**
     * Appends one detail row: address cell, identifiers and name, PCI severity, score, pass/fail
     * text, and an exception or DoS clause.
     */
    public void addVulnRow(Pair<Double, VulnNotedObject> vulnpair, Table table, Vulnerability vuln, String ipAddress)
    {
        TableRow row = addRow(table);
        VulnNotedObject vulnnoted = vulnpair.getB();
        // Pass/fail is computed again with the same rule handleVulnExport uses for asset status,
        // so the row text and the asset status agree.
        boolean status = !failsPCICompliance(vuln) || isExceptionStatus(vulnnoted.getException());
        int port = vulnnoted.getPort();

        Text ipPortCell;

        // Port 0 shows only the IP. Any other port adds protocol and port lines, so a result on
        // TCP port 443 gets three lines.
        if( port == 0)
        {
            ipPortCell = new Text(ipAddress);
        }
        else
        {
            ipPortCell = new Text(ipAddress + "\n" + MessageFormat.format(m_protocolLabel, vulnnoted.getProtocol()) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port)));
        }
        // Add the vulnerability instance key if present to the IP and Port cell.
        String vkey = vulnnoted.getVulnKey();
        // A null or empty instance key adds no line.
        if (vkey != null && !vkey.isEmpty())
        {
            ipPortCell.append("\n" + MessageFormat.format(m_instanceLabel, vkey));
        }
        // set the collapse string flag to false on the text so that newlines will be respected.
        ipPortCell.setCollapsingWhitespace(false);

        addCell(row, ipPortCell);

        addCell(row, vulnnoted.getCVEIdent()).setAttribute("width", m_cveColumnWidth);
        addCell(row, getPCISeverity(vuln));
        // The score prints through String.valueOf on the Double, so 7.5 renders as "7.5".
        addCell(row, String.valueOf(vulnpair.getA()));

        addCell(row, status ? m_passLabel : m_failLabel);

        // Non-empty text returned for the exception code is treated as a MessageFormat pattern,
        // with the noted-by label, the reviewer and the reason as arguments 0 to 2. Without it, a
        // CVSS vector that is denial-of-service only gets the DoS clause; otherwise the cell stays
        // empty.
        String exceptionDetails = getException(vulnnoted.getException());
        String exceptionReason = vulnnoted.getExceptionReason();
        if (!exceptionDetails.isEmpty())
        {
            exceptionDetails = MessageFormat.format(exceptionDetails, m_notedBy, vulnnoted.getReviewer(), exceptionReason);
        }
        else if (Vulnerability.isDenialOfServiceOnly(vuln.getCVSSMatrix()))
        {
            exceptionDetails = m_dosExceptionClause;
        }

        addCell(row, exceptionDetails).setAttribute("width", m_vulnExceptionColumnWidth);
    }

    /**
     * Lists directory-browsing and remote-access notes per IP, followed by the explanatory text
     * for both note types.
     */
    private IDocElement loadSpecialNotesTable(ILegacyReportCreationContext ctx) throws ReportException
    {
        Section specialNotesSection = new Section(m_tableHeader4);
        specialNotesSection.setUsingSectionNumbers(false);

        // With no notes from either source, the section holds only a header table with one blank
        // row that carries the column widths, and no note descriptions.
        if (m_sortedSpecialNotes.isEmpty() && m_remoteServicesMap.isEmpty())
        {
            Table table = newTable(new String[] {m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration,
                                                m_scanDescription}, true);
            TableRow row = addRow(table);

            // In this case we are initializing all cells in this for the purpose of setting the column width attribute
            addCell(row, "").setAttribute("width", m_specialNotesAddressColumnWidth);
            addCell(row, "").setAttribute("width", m_specialNotesNoteColumnWidth);
            addCell(row, "").setAttribute("width", m_specialNotesItemColumnWidth);
            addCell(row, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
            addCell(row, "");

            specialNotesSection.addChild(table);
        }
        else
        {
            // Every IP in the full list gets its own subsection, in the original order, even when
            // its table ends up with no rows.
            for (String ipAddress : m_allIPList)
            {
                Table table = newTable(new String[] {m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration,
                                                     m_scanDescription}, true);
                Map<Integer, SpecialNote> portmap = m_sortedSpecialNotes.get(ipAddress);
                if (portmap != null)
                {
                    // Each directory-browsing note becomes one row. Its item cell starts with the
                    // item label and then lists each instance key on its own line, in the set's
                    // order, which is unspecified.
                    for (SpecialNote note: portmap.values())
                    {
                        TableRow row = addRow(table);

                        addCell(row, note.getAddress()).setAttribute("width", m_specialNotesAddressColumnWidth);
                        addCell(row, note.getNoteRef()).setAttribute("width", m_specialNotesNoteColumnWidth);
                        StringBuffer itemcell = new StringBuffer();

                        for (String item: note.getItemNoted())
                        {
                            itemcell.append("\n" + item);
                        }
                        Text text = new Text(m_dirBrowsingItem + ":" + itemcell.toString());
                        // set the collapse string flag to false on the text so that newlines will be respected.
                        text.setCollapsingWhitespace(false);

                        addCell(row, text).setAttribute("width", m_specialNotesItemColumnWidth);
                        addCell(row, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);

                        addCell(row, "");
                    }
                }

                // Remote-service records are added to the same per-IP table after the
                // directory-browsing rows.
                Set<PCIRemoteServiceSpecialNotes> remoteSofwareNotes = m_remoteServicesMap.get(ipAddress);
                if (remoteSofwareNotes != null)
                {
                    for (PCIRemoteServiceSpecialNotes note : remoteSofwareNotes)
                    {
                        String serviceName = note.getServiceName();
                        String serviceFingerPrint = note.getServiceFingerPrint();
                        String deviceType = note.getDeviceType();

                        // A note qualifies if its service name is in remoteAccessServices. Failing
                        // that, an HTTP service (matched case-insensitively) qualifies if its
                        // fingerprint is in httpRemoteAccessServices, or if it has no such
                        // fingerprint but its device type is in embeddedDevices and a system
                        // fingerprint is confident enough.
                        Set<String> remoteAccessServices = (Set<String>) ctx.getParam("remoteAccessServices");
                        if (remoteAccessServices.contains(serviceName))
                        {
                            addRemoteSoftwareSpecialNote(table, note);
                        }
                        else if (serviceName.equalsIgnoreCase("HTTP"))
                        {
                            if (serviceFingerPrint != null
                                    && ((Set<String>) ctx.getParam("httpRemoteAccessServices")).contains(serviceFingerPrint))
                            {
                                addRemoteSoftwareSpecialNote(table, note);
                            }
                            else if (deviceType != null)
                            {
                                Set<String> embeddedDevices = (Set<String>) ctx.getParam("embeddedDevices");
                                if (embeddedDevices.contains(deviceType))
                                {
                                    try
                                    {
                                        ISystemFingerprint[] sysfpprints = ctx.getDataStoreManager().systemFingerprints(note.getNodeID());

                                        if (sysfpprints != null && sysfpprints.length != 0)
                                        {
                                            for (ISystemFingerprint iSystemFingerprint : sysfpprints)
                                            {
                                                // The first system fingerprint with certainty above
                                                // 0.69 adds the note, and break keeps it to one row.
                                                // With certainties 0.5 and 0.85 the note is added at
                                                // the second.
                                                if (iSystemFingerprint.getCertainty() > 0.69)
                                                {
                                                    addRemoteSoftwareSpecialNote(table, note);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    catch (SQLException e)
                                    {
                                        // A SQL failure while reading system fingerprints aborts
                                        // the whole special notes section.
                                        throw new ReportException("Problem while loading the system FP for the executive summary", e);
                                    }
                                }
                            }
                        }

                    }
                }

                // The IP address is used as the subsection title and is also passed as the
                // constructor's second argument.
                Section ipsec = new Section(ipAddress, ipAddress);
                ipsec.addChild(table);
                ipsec.setUsingSectionNumbers(false);
                specialNotesSection.addChild(ipsec);
            }

            // Both note descriptions are appended once, after all the per-IP subsections.
            addNoteDescription(specialNotesSection, m_dirBrowsingNote);
            addNoteDescription(specialNotesSection, m_remoteSoftwareNote);
        }

        return specialNotesSection;
    }

    /**
     * Appends one remote-access row; the item cell shows the service fingerprint, or the service
     * name when the fingerprint is null or empty.
     */
    private void addRemoteSoftwareSpecialNote(Table table, PCIRemoteServiceSpecialNotes note)
    {
        TableRow row = addRow(table);

        addCell(row, note.getIPAddress().toString()).setAttribute("width", m_specialNotesAddressColumnWidth);
        addCell(row, m_remoteSoftwareNoteRef).setAttribute("width", m_specialNotesNoteColumnWidth);
        String serviceFP = note.getServiceFingerPrint();
        Text text = new Text(m_remoteSoftwareItem + ":\n" + ((serviceFP == null || serviceFP.isEmpty()) ? note.getServiceName() : serviceFP));
        // set the collapse string flag to false on the text so that newlines will be respected.
        text.setCollapsingWhitespace(false);
        addCell(row, text).setAttribute("width", m_specialNotesItemColumnWidth);
        addCell(row, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);

        addCell(row, "");
    }

    /**
     * Adds a paragraph whose text starts with a newline; whitespace collapsing is turned off so
     * that newline is kept.
     */
    private void addNoteDescription(Section sec, String noteDescription)
    {
        Paragraph p = new Paragraph();
        sec.addChild(p);
        Text nt = new Text("\n" + noteDescription);
        // set the collapse string flag to false on the text so that newlines will be respected.
        nt.setCollapsingWhitespace(false);
        p.addChild(nt);
    }

    /**
     * Remediation helper whose processFixes writes one consolidation section per node into the
     * outer class's m_assetRemediationMap. It is a non-static inner class so it can reach that map
     * and the consolidation header.
     */
    private class PCIRemediationSynopsis extends RemediationSynopsis
    {
        @Override
        public void initialize(ILegacyReportCreationContext ctx)
        {
            super.initialize(ctx);
        }

        @Override
        public void build(ILegacyReportCreationContext ctx) throws ReportException
        {
            // build only calls createPlans on the base class; any processFixes calls that fill the
            // map come from that base-class work.
            super.createPlans(ctx);
        }

        @Override
        public void processFixes(ILegacyReportCreationContext ctx, long nodeId, String nodeIP,
                                    Map<String, RemediationGroup> gmap, Map<String, RemediationGroup> pmap) throws ReportException
        {
            // A fresh section is created and stored for every call, so only the last call for a
            // given IP is rendered. The gmap groups are added before the pmap groups, with the
            // third flag set to false and then true.
            Section consolidationSection = new Section(m_consolidationHeader);
            consolidationSection.setUsingSectionNumbers(false);
            m_assetRemediationMap.put(nodeIP, consolidationSection);

            processFixes(consolidationSection, gmap, false, true);
            processFixes(consolidationSection, pmap, true, true);
        }
    }

    /**
     * Directory-browsing note for one IP and port, written as "ip:port", together with its note
     * reference and the set of instance keys found there.
     */
    private static class SpecialNote
    {
        private String m_address;
        private String m_noteRef;
        private Set<String> m_itemNoted;

        public SpecialNote(String address, String noteRef)
        {
            m_address = address;
            m_noteRef = noteRef;
        }

        public String getAddress()
        {
            return m_address;
        }

        public String getNoteRef()
        {
            return m_noteRef;
        }

        public Set<String> getItemNoted()
        {
            return m_itemNoted;
        }

        /**
         * The item set is created on the first add, so getItemNoted returns null until then.
         * handleVulnExport always adds an item right after creating a note.
         */
        public void addItemNoted(String item)
        {
            if (m_itemNoted == null)
            {
                m_itemNoted = new HashSet<String>();
            }
            m_itemNoted.add(item);
        }
    }

    /**
     * Immutable data for one vulnerability row, captured in handleVulnExport and read back in
     * addVulnRow.
     */
    private static class VulnNotedObject
    {
        private final String m_cveIdent;
        private final String m_exceptionReason;
        private final VulnerabilityNaturalID m_nxpVulnID;
        private final byte m_exception;
        private final byte m_protocol;
        private final int m_port;
        private final String m_vkey;
        private final String m_reviewer;

        public VulnNotedObject(VulnerabilityNaturalID id,
                               String cveIdent,
                               byte exception,
                               String exceptionReason,
                               int port,
                               byte protocol,
                               String vkey,
                               String vreviewr)
        {
            m_nxpVulnID = id;
            m_cveIdent = cveIdent;
            m_exception = exception;
            m_port = port;
            m_protocol = protocol;
            m_vkey = vkey;
            m_reviewer = vreviewr;

            // A null exception reason is stored as an empty string, so formatting the exception
            // text never receives a null reason.
            if (exceptionReason != null)
            {
                m_exceptionReason = exceptionReason;
            }
            else
            {
                m_exceptionReason = "";
            }
        }

        public String getCVEIdent()
        {
            return m_cveIdent;
        }

        public byte getException()
        {
            return m_exception;
        }

        public int getPort()
        {
            return m_port;
        }

        /**
         * The protocol is kept as a byte and turned into a name only when read, through
         * IPPacket.toProtocolName.
         */
        public String getProtocol()
        {
            return IPPacket.toProtocolName(m_protocol);
        }

        public String getVulnKey()
        {
            return m_vkey;
        }

        public VulnerabilityNaturalID getVulnID()
        {
            return m_nxpVulnID;
        }

        public String getReviewer()
        {
            return m_reviewer;
        }

        public String getExceptionReason()
        {
           return m_exceptionReason;
        }
    }
}
