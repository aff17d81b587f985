package com.belbeno.nexpose.report;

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
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.oem.OEMConfig;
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

/**
 * Generates the report section for the executive summary of a PCI report.
 * 
 */
public class PCIExecutiveSummary extends ReportSection implements IScanStatusHandler {
    /** The section to which all content is added. */
    private Section m_section;

    /** The localized title of this section. */
    private String m_title;

    /** The localized preamble for this section. */
    private String m_preamble;

    /** The custom preamble for this section. */
    private String m_customPreamble;

    /** The non-ASV preamble for this section. */
    private String m_nonASVPreamble;

    /** The localized synopsis of this section. */
    private String m_scanSynopsis;

    /** The localized text indicating that an IP passed. */
    private String m_passed;

    /** The localized text indicating that an IP failed. */
    private String m_failed;

    /** The localized text indicating that the overall PCI compliance passed. */
    private String m_passedGlobal;

    /** The localized text indicating that the overall PCI compliance failed. */
    private String m_failedGlobal;

    /** The localized text for the header of the IP ranges section. */
    private String m_scannedIPs;

    /** The localized text for the introduction to the IP ranges. */
    private String m_followingIPs;

    /** The localized text for the header of the by-IP section. */
    private String m_byIP;

    /** The localized text for the introduction to the by-IP table. */
    private String m_auditedIPs;

    /** The localized message to display if no date is specified for the end date. */
    private String m_noEndTime;

    // Table headings
    /** The localized text for the "IP Address" column heading. */
    private String m_ipAddress;
    /** The localized text for the "Operating System" column heading. */
    private String m_os;
    /** The localized text for the aliases column heading. */
    private String m_aliases;
    /**
     * The localized text for the "PCI Compliance Status" column heading.
     */
    private String m_complianceStatus;

    /** The localized text for the "unknown OS" message. */
    private String m_osUnknown;

    /** The SimpleDateFormat used to format all dates in this section. */
    private SimpleDateFormat m_df;

    /** The table displaying the IPs scanned and the individual PCI compliance status of each IP. */
    private Table m_tabDevStatus;

    /** The status of the PCI compliance for the entire enterprise. */
    private boolean m_pciPassed;

    /** The name of the scanned site. */
    private String m_site;

    /** The start time of when the Scan was initiated. */
    private String m_scanStartTime;

    /** The duration of the Scan. */
    private String m_scanTotalTime;

    public String getName() {
        return "Payment Card Industry (PCI) Executive Summary (Legacy (1.0) PCI Report)";
    }

    public String getLicenseOption() {
        return "PCI";
    }

    /**
     * Loads every localized string and the date format, and resets the overall result before build
     * runs.
     */
    public void initialize(ILegacyReportCreationContext ic) {
        // Fetches the resource bundle, which contains the localized strings we need to freely write
        // to the document.
        ResourceBundle rb = ic.loadResources("com.belbeno.nexpose.report.PCIExecutiveSummary");

        // Gets the optional 'preamble' string from the section properties. If none is present, this
        // is null and a default preamble is chosen when building.
        m_customPreamble = getProperty("preamble");

        // Gets the rest of the messages.
        m_preamble = rb.getString("preamble");
        m_nonASVPreamble = rb.getString("nonASVPreamble");
        m_title = rb.getString("title");
        m_scanSynopsis = rb.getString("scanSynopsis");
        m_passed = rb.getString("passed");
        m_failed = rb.getString("failed");
        m_passedGlobal = rb.getString("passedGlobal");
        m_failedGlobal = rb.getString("failedGlobal");
        m_scannedIPs = rb.getString("scannedIPs");
        m_followingIPs = rb.getString("followingIPs");
        m_byIP = rb.getString("byIP");
        m_auditedIPs = rb.getString("auditedIPs");
        m_noEndTime = rb.getString("noEndTime");

        // Localized table headings.
        m_ipAddress = rb.getString("ipAddress");
        m_os = rb.getString("os");
        m_osUnknown = rb.getString("osUnknown");
        m_aliases = rb.getString("aliases");
        m_complianceStatus = rb.getString("complianceStatus");

        m_df = new SimpleDateFormat(rb.getString("timeFormat"));
        // All dates in this section are shown in the report's configured time zone.
        m_df.setTimeZone(TimeZone.getTimeZone(ic.getReportConfig().getTimezone()));

        // Assume the scan passes PCI until an IP fails.
        m_pciPassed = true;
    }

    /**
     * Builds the section. The callbacks must run before any text is formatted, because they supply
     * the site, the times and the pass/fail result.
     */
    public void build(ILegacyReportCreationContext ic) throws ReportException {
        Document doc = ic.getMainDoc();
        ReportDataStoreManager datastore = ic.getDataStoreManager();

        // Determines what we should display as the vendor.
        OEMConfig oem = ic.getOEMConfig();
        String pciasv     = oem.getPCIASVName();
        String vendorName = oem.getVendorName();
        String pciasvid   = oem.getPCIASVNumber();

        // Uses the custom preamble if one was provided; otherwise uses the ASV preamble when both an
        // ASV name and number are set, and the non-ASV preamble in all other cases.
        String preamble = m_customPreamble;
        if (preamble == null) {
            // An empty ASV name counts the same as a missing one.
            if (pciasv == null || pciasv.isEmpty()) {
                preamble = m_nonASVPreamble;
            } else {
                // The ASV vendor should be used in place of the OEM's "default" vendor name.
                vendorName = pciasv;
                
                // With an ASV number as well, the ASV preamble is used.
                if(pciasvid != null && !pciasvid.isEmpty()) {
                    // The preamble is formatted with {0} the set date, {1} the vendor name and {2}
                    // the ASV number, which can be null on the non-ASV paths.
                    preamble = m_preamble;
                }
                // With only an ASV name, the non-ASV preamble is used.
                else {
                    preamble = m_nonASVPreamble;
                }
            }
        }

        // Creates this section and adds it to the document.
        m_section = new Section(m_title, "PCIExecutiveSummary");
        m_section.setAttribute("class", "execSummaryTitle");
        // The section is attached to the document before it is filled; the children added later
        // still end up in it.
        doc.addChild(m_section);

        try {
            // Iterate over the PCI scan status.
            m_tabDevStatus = null;
            // Fills m_site, m_scanStartTime and m_scanTotalTime through handleScanStatus.
            // m_tabDevStatus is reset first so the table is created only by the first device
            // record. If no scan status arrives, those fields stay null and MessageFormat prints
            // them as "null".
            datastore.scanStatus(this);

            // Iterates over the device synopsis, determining pass/fails, adding them to the table.
            datastore.pciDeviceSynopsis(this);

            // Adds a header for the status.
            Paragraph p = new Paragraph();
            // m_pciPassed is final only after pciDeviceSynopsis has run. The verdict paragraph
            // still comes first in the section.
            if (m_pciPassed) {
                p.addChild(new Text(MessageFormat.format(m_passedGlobal, vendorName, m_site)));
                p.setAttribute("class", "passedPCI");
            } else {
                p.addChild(new Text(MessageFormat.format(m_failedGlobal, vendorName, m_site)));
                p.setAttribute("class", "failedPCI");
            }
            m_section.addChild(p);

            // Adds the preamble, dated with the report set date if one is given.
            p = new Paragraph();
            // The reportSetDate parameter is expected to be a String. Without it, the current time
            // is used, formatted in the report time zone.
            String asvSetDate = (String) ic.getParam("reportSetDate");
            if (asvSetDate == null) {
                asvSetDate = m_df.format(new Date());
            }

            p.addChild(new Text(MessageFormat.format(preamble, asvSetDate, vendorName, pciasvid)));
            m_section.addChild(p);

            // Adds the synopsis.
            p = new Paragraph();
            String s = MessageFormat.format(m_scanSynopsis, new Object[] { m_site, m_scanStartTime, m_scanTotalTime });
            p.addChild(new Text(s));
            m_section.addChild(p);

            // Adds an intro for details.
            Section subSection = new Section(m_scannedIPs, "ScannedHostsRanges");
            m_section.addChild(subSection);
            p = new Paragraph();
            subSection.addChild(p);
            p.addChild(new Text(m_followingIPs));

            // Iterates over the list of ranges, adding them until there are no more.
            List ranges = AddressRange.consolidateRanges(datastore.scannedRanges(), Collections.<IPAddress> emptyList());
            UnorderedList list = new UnorderedList();
            p.addChild(list);
            for (Iterator i = ranges.iterator(); i.hasNext();) {
                AddressRange range = (AddressRange) i.next();
                // A range of one address is listed as that address alone, not as "a - a".
                if (range.to().equals(range.from())) {
                    newListItem(list, range.from().toString());
                } else {
                    newListItem(list, range.from() + " - " + range.to());
                }
            }

            // Iterates over the IPs not in ranges but scanned.
            for (Iterator i = datastore.scannedHosts().iterator(); i.hasNext();) {
                newListItem(list, (String) i.next());
            }

            // Adds the table we've built.
            if (m_tabDevStatus != null) {
                subSection = new Section(m_byIP, "PCIComplianceByIP");
                m_section.addChild(subSection);
                p = new Paragraph();
                subSection.addChild(p);
                p.addChild(new Text(m_auditedIPs));
                subSection.addChild(m_tabDevStatus);
            }

            // Adds the PCI scoring system.
            PCIScoringSystem pciScoringSystem = new PCIScoringSystem("PCIScoringSystem");
            pciScoringSystem.initialize(ic);
            m_section.addChild(pciScoringSystem);

        } catch (SQLException e) {
            // Database errors escape as an unchecked exception, not as a ReportException.
            throw new RuntimeException("Error encountered creating section: " + getName(), e);
        }
    }

    /**
     * If this is called more than once, the last call's values win.
     */
    public void handleScanStatus(ILegacyReportCreationContext ic, long id, String siteName, String scanType, long startTime, long endTime, String status,
            String stopReason) {
        // Calculates the scan duration string, accounting for an unknown end time.
        if (endTime == -1) {
            m_scanTotalTime = m_noEndTime;
        } else {
            // The duration is taken between two GMT calendars, so it does not depend on the
            // display time zone.
            GregorianCalendar start = new GregorianCalendar(TimeUtils.GMT);
            start.setTime(new Date(startTime));
            GregorianCalendar end = new GregorianCalendar(TimeUtils.GMT);
            end.setTime(new Date(endTime));
            m_scanTotalTime = TimeUtils.formatSignificantDifference(start, end);
        }

        // Calculates the starting timestamp.
        m_scanStartTime = m_df.format(new Date(startTime));

        // Records this sites name.
        m_site = siteName;
    }

    /**
     * severityTotals needs at least five entries. Only indexes 2 to 4 count, so {3,7,0,0,0} passes
     * while {0,0,1,0,0} fails.
     */
    public void handlePCIDeviceSynopsis(ILegacyReportCreationContext ic, IAddress<?> ipAddress, List<String> names, long fingerprintId,
            int[] severityTotals) throws ReportException {
        // Any vulnerabilities counted in severity totals 2 through 4 fail the PCI compliance.
        boolean totalPassed = severityTotals[2] + severityTotals[3] + severityTotals[4] == 0;
        if (!totalPassed) {
            // One failing host fails the whole scan, and nothing sets it back to passed.
            m_pciPassed = false;
        }

        // Creates the table if this is the first record.
        if (m_tabDevStatus == null) {
            m_tabDevStatus = newTable(m_ipAddress, m_os, m_aliases, m_complianceStatus);
        }

        TableRow row = addRow(m_tabDevStatus, ipAddress.toString());
        ISystemFingerprint fingerprint = null;
        try {
            // An ID of -1 means no fingerprint. If the lookup fails it is only logged, and the OS
            // is shown as unknown, not failing the report.
            if (fingerprintId != -1) {
                fingerprint = ic.getDataStoreManager().getSystemFP(fingerprintId);
            }
        } catch (SQLException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to load OS ID " + fingerprintId + ".", e);
        }

        addCell(row, fingerprint == null ? m_osUnknown : fingerprint.toString());
        // Aliases are joined with ", ", so ["a","b"] becomes "a, b".
        if (names != null && names.size() > 0) {
            Iterator i = names.iterator();
            Text text = new Text((String) i.next());
            while (i.hasNext()) {
                text.append(", ");
                text.append((String) i.next());
            }
            addCell(row, text);
        } else {
            // An empty cell keeps the row at four columns.
            addCell(row, "");
        }

        TableCell cell = addCell(row, totalPassed ? m_passed : m_failed);
        cell.setAttribute("class", totalPassed ? "passedPCI" : "failedPCI");
        cell.setAttribute("width", "25");
    }
}
