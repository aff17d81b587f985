/*
 * Builds the PCI executive summary section in the main document: a global pass or fail statement,
 * a preamble, a scan synopsis, the scanned ranges and hosts, an optional per-IP compliance table
 * and a scoring subsection. initialize must run first, since it loads the localized strings and
 * date format and resets the passed flag. During build, the data store manager calls back
 * handleScanStatus, which records site, start time and duration, and handlePCIDeviceSynopsis,
 * which appends one table row per call and clears the global flag on a failing device. The
 * paragraphs are written only after both callbacks, so they read the state those callbacks leave
 * behind.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.AddressRange;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IScanStatusHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.util.TimeUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimeZone;

public class PCIExecutiveSummary extends ReportSection
                                 implements IScanStatusHandler {
    private Section m_section;
    private String m_title;
    private String m_preamble;
    private String m_customPreamble;
    private String m_nonASVPreamble;
    private String m_scanSynopsis;
    private String m_passed;
    private String m_failed;
    private String m_passedGlobal;
    private String m_failedGlobal;
    private String m_scannedIPs;
    private String m_followingIPs;
    private String m_byIP;
    private String m_auditedIPs;
    private String m_noEndTime;
    private String m_ipAddress;
    private String m_os;
    private String m_osUnknown;
    private String m_aliases;
    private String m_complianceStatus;
    /**
     * Built from the localized timeFormat pattern and set to the report's time zone in initialize;
     * it formats both the scan start time and the fallback report date.
     */
    private SimpleDateFormat m_df;
    private Table m_tabDevStatus;
    /**
     * Set true in initialize and only ever cleared in handlePCIDeviceSynopsis, so a single failing
     * device marks the whole report as failed.
     */
    private boolean m_pciPassed;
    /**
     * These three stay null until handleScanStatus runs, and build passes them straight into the
     * synopsis and global statement.
     */
    private String m_site;
    private String m_scanStartTime;
    private String m_scanTotalTime;

    @Override
    public String getName() {
        return "Payment Card Industry (PCI) Executive Summary (Legacy (1.0) PCI Report)";
    }

    public String getLicenseOption() {
        return "PCI";
    }

    @Override
    public void initialize(ILegacyReportCreationContext context) {
        // get localized strings
        ResourceBundle res = context.loadResources("com.belbeno.nexpose.report.PCIExecutiveSummary");
        // Null when the template sets no preamble property; a non-null value overrides both
        // localized preambles in build.
        m_customPreamble = getProperty("preamble");
        m_preamble = res.getString("preamble");
        m_nonASVPreamble = res.getString("nonASVPreamble");
        m_title = res.getString("title");
        m_scanSynopsis = res.getString("scanSynopsis");
        m_passed = res.getString("passed");
        m_failed = res.getString("failed");
        m_passedGlobal = res.getString("passedGlobal");
        m_failedGlobal = res.getString("failedGlobal");
        m_scannedIPs = res.getString("scannedIPs");
        m_followingIPs = res.getString("followingIPs");
        m_byIP = res.getString("byIP");
        m_auditedIPs = res.getString("auditedIPs");
        m_noEndTime = res.getString("noEndTime");
        m_ipAddress = res.getString("ipAddress");
        m_os = res.getString("os");
        m_osUnknown = res.getString("osUnknown");
        m_aliases = res.getString("aliases");
        m_complianceStatus = res.getString("complianceStatus");
        m_df = new SimpleDateFormat(res.getString("timeFormat"));
        m_df.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));

        // Reset here so each report starts as passing until a device says otherwise.
        m_pciPassed = true;
    }

    @SuppressWarnings("unused")
    @Override
    public void build(ILegacyReportCreationContext context) throws ReportException {
        // get boilerplate
        Document mainDoc = context.getMainDoc();
        CumulativeReportDataStoreManager crdsm = context.getCumulativeReportDataStoreManager();
        OEMConfig oemConfig = context.getOEMConfig();
        String pciASVName = oemConfig.getPCIASVName();
        String vendor = oemConfig.getVendorName();
        String pciASVNumber = oemConfig.getPCIASVNumber();
        // The custom preamble wins when set. Otherwise the ASV preamble is used only when both the
        // ASV name and number are non-empty, and the vendor becomes the ASV name whenever that
        // name is non-empty. Example: name set but number empty gives the ASV name as vendor with
        // the non-ASV preamble.
        String preamble = m_customPreamble;

        if (preamble == null) {
            if (pciASVName != null && !pciASVName.isEmpty()) {
                vendor = pciASVName;
                if (pciASVNumber != null && !pciASVNumber.isEmpty()) {
                    preamble = m_preamble;
                }
            }
            if (preamble == null) {
                preamble = m_nonASVPreamble;
            }
        }

        // create section
        m_section = new Section(m_title, "PCIExecutiveSummary");
        m_section.setAttribute("class", "execSummaryTitle");
        mainDoc.addChild(m_section);

        // update and copy device status
        try {
            // Cleared so that it stays null when no device callback arrives, which makes the by-IP
            // section below be skipped.
            m_tabDevStatus = null;
            // scanStatus runs first so m_site and the times exist, then the synopsis fills the
            // table and m_pciPassed; both must finish before any text below reads them.
            crdsm.scanStatus(this);
            crdsm.pciDeviceSynopsis(this);

            //insert global pci statement
            Paragraph globalConsence = new Paragraph();
            if (m_pciPassed) {
                // The global messages take the vendor as argument 0 and the site as argument 1.
                globalConsence.addChild(new Text(MessageFormat.format(m_passedGlobal, vendor, m_site)));
                globalConsence.setAttribute("class", "passedPCI");
            } else {
                globalConsence.addChild(new Text(MessageFormat.format(m_failedGlobal, vendor, m_site)));
                globalConsence.setAttribute("class", "failedPCI");
            }
            m_section.addChild(globalConsence);


            Paragraph referencePara = new Paragraph();
            // A reportSetDate parameter, when present, is used as given; only without it is the
            // current time formatted with m_df.
            String reportTime = (String) context.getParam("reportSetDate");
            if (reportTime == null) {
                reportTime = m_df.format(new Date());
            }

            // Arguments are report time, vendor and ASV number, in that order, whichever preamble
            // was chosen.
            referencePara.addChild(new Text(MessageFormat.format(preamble, reportTime, vendor, pciASVNumber)));
            m_section.addChild(referencePara);

            //insert scan summary
            Paragraph p = new Paragraph();
            p.addChild(new Text(MessageFormat.format(m_scanSynopsis, m_site, m_scanStartTime, m_scanTotalTime)));
            m_section.addChild(p);

            Section s = new Section(m_scannedIPs, "ScannedHostsRanges");
            m_section.addChild(s);
            p = new Paragraph();
            s.addChild(p);
            p.addChild(new Text(m_followingIPs));
            List<AddressRange> ranges = crdsm.scannedRanges();
            // Overlapping or adjacent ranges are merged, with an empty exclusion list.
            List<AddressRange> consolidated = AddressRange.consolidateRanges(ranges, Collections.<IPAddress>emptyList());
            UnorderedList list = new UnorderedList();
            p.addChild(list);
            for (AddressRange r : consolidated) {
                // A range of one address is listed as a single IP; a wider one as "from - to".
                if (r.to().equals(r.from())) {
                    newListItem(list, r.from().toString());
                } else {
                    newListItem(list, r.from() + " - " + r.to());
                }
            }
            // Host names follow the ranges in the same bullet list.
            for (String host : crdsm.scannedHosts()) {
                newListItem(list, host);
            }

            if (m_tabDevStatus != null) {
                //insert compliance status by IP
                s = new Section(m_byIP, "PCIComplianceByIP");
                m_section.addChild(s);
                p = new Paragraph();
                s.addChild(p);
                p.addChild(new Text(m_auditedIPs));
                s.addChild(m_tabDevStatus);
            }

            // Initialized with the same context and added as the last child of the section.
            PCIScoringSystem pciScoringSection = new PCIScoringSystem("PCIScoringSystem");
            pciScoringSection.initialize(context);
            m_section.addChild(pciScoringSection);
        } catch (SQLException e) {
            // SQL failures are rethrown unchecked, not as ReportException.
            throw new RuntimeException("Error encountered creating section: " + getName(), e);
        }
    }

    public void handleScanStatus(ILegacyReportCreationContext context,
                                 long scanID,
                                 String scanSite,
                                 String scanConfigName,
                                 long startTimestamp,
                                 long endTimestamp,
                                 String status,
                                 String errMsg) {
        if (endTimestamp == -1) {
            // -1 marks a scan without an end time
            m_scanTotalTime = m_noEndTime;
        } else {
            // Both calendars are in GMT so the duration does not depend on the report time zone,
            // while the start time below is shown in the report zone through m_df.
            GregorianCalendar start = new GregorianCalendar(TimeUtils.GMT);
            start.setTime(new Date(startTimestamp));
            GregorianCalendar end = new GregorianCalendar(TimeUtils.GMT);
            end.setTime(new Date(endTimestamp));
            m_scanTotalTime = TimeUtils.formatSignificantDifference(start, end);
        }
        m_scanStartTime = m_df.format(new Date(startTimestamp));
        // Each call overwrites the site and times, so only the last reported scan appears in the
        // synopsis.
        m_site = scanSite;
    }

    public void handlePCIDeviceSynopsis(ILegacyReportCreationContext context,
                                        IPAddress ip,
                                        List<String> supportedOSIDs,
                                        long OSFingerprintID,
                                        int[] vulnCount) throws ReportException {
        // the device passes only when the counts at indices 2 to 4 are all zero
        boolean pass = vulnCount[2] + vulnCount[3] + vulnCount[4] == 0;
        // Stays null when the fingerprint ID is -1 or the lookup fails, and the OS cell then shows
        // the unknown-OS text.
        ISystemFingerprint sf = null;

        // Only ever clears the flag; a passing device never restores it.
        if (!pass) {
            m_pciPassed = false;
        }

        // The table is created on the first device with four header columns, so a scan with no
        // devices leaves it null.
        if (m_tabDevStatus == null) {
            m_tabDevStatus = newTable(m_ipAddress, m_os, m_aliases, m_complianceStatus);
        }

        // A null IP still gets a row, with an empty first cell.
        TableRow row = addRow(m_tabDevStatus, (ip == null) ? "" : ip.toString());

        try {
            if (OSFingerprintID != -1) {
                sf = context.getCumulativeReportDataStoreManager().getSystemFP(OSFingerprintID);
            }
        } catch (SQLException e1) {
            // A failed lookup is logged and the row is still written rather than aborting the
            // report.
            LoggerConstants.DEFAULT_LOGGER.error("Failed to load OS ID "+OSFingerprintID+".", e1);
        }

        addCell(row, (sf == null) ? m_osUnknown : sf.toString());
        // The list is joined with ", " into one cell, e.g. ["a","b"] gives "a, b"; a null or empty
        // list gives an empty cell so the row keeps four columns.
        if (supportedOSIDs != null && supportedOSIDs.size() > 0) {
            Iterator<String> i = supportedOSIDs.iterator();
            Text t = new Text(i.next());
            while(i.hasNext()) {
                t.append(", ");
                t.append(i.next());
            }
            addCell(row, t);
        } else {
            addCell(row, "");
        }
        TableCell cell = addCell(row, (pass) ? m_passed : m_failed);
        // Uses the same passedPCI and failedPCI classes as the global statement, so cell and
        // paragraph styling match.
        cell.setAttribute("class", (pass) ? "passedPCI" : "failedPCI");
        cell.setAttribute("width", "25");
    }
}
