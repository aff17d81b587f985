/*
 * Writes a DynTable XML document with one row of statistics for one scan: a MetaData block of
 * column definitions, then a Data block holding a single tr row. export looks up the scan's site,
 * checks whether the request user can access that site, and then calls writeMetaData and
 * writeScanSynopsis with the same engine flag. The columns declared in the metadata must match, in
 * number and order, the cells written in the row. Collaborators and the request user's ID are
 * taken from static bean providers at construction, and every privilege check reuses that ID. Scan
 * type and status text go through the MessageSource, with English fallbacks when no message
 * exists.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.util.TimeUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.MessageSource;

/**
 * Produce scan synopsis table data.
 */
public class ScanStatisticsExporter {

    private ScanService m_scanService;
    /**
     * Set once in the constructor. Every privilege lookup uses it, narrowed to int.
     */
    private UserID m_userID;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private SiteService m_siteService;
    /**
     * Protected so subclasses can use it. Here it supplies the scan type labels and the
     * disposition messages.
     */
    protected MessageSource m_messageSource;

    /**
     * The request user is read once here, so an instance serves only that user.
     */
    public ScanStatisticsExporter() {
        m_scanService = NSCAvoidUsingMeBeanProvider.getScanService();
        m_siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
        m_userID = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID();
        m_userPrivilegeRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
        m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
    }

    /**
     * Produce scan synopsis table.
     */
    public void export(BufferedFormattedWriter bw, Locale locale, String dtID, ScanStatistics statistics, ScanID scanID) throws IOException {
        bw.write("<DynTable>");

        // The site is found from the scan, so the row and the access check both refer to the
        // scan's own site.
        SiteID siteID = m_siteService.getSiteID(scanID);

        // hasSiteAccess takes a collection, so the single site is wrapped in a one-element list.
        final Collection<SiteID> siteIDs = Arrays.asList(siteID);
        // Access to the scan's own site decides whether Progress links to scan history.
        final boolean canViewSites = m_userPrivilegeRepository.hasSiteAccess((int) m_userID.getID(), siteIDs);

        // Passing true for the engine listing means the user's canEditScanEngines privilege alone
        // picks 19 or 20 columns. The same true is passed to writeScanSynopsis below.
        writeMetaData(bw, dtID, canViewSites, true);
        bw.write("<Data>");
        // The site name cell is left empty. Passing true lets the privilege alone decide the
        // engine column.
        writeScanSynopsis(bw, locale, statistics, m_scanService.getScan(scanID), "", (int) siteID.getID(), true);
        bw.write("</Data>");
        bw.write("</DynTable>");
        // Flushing pushes the whole table out of the buffer before export returns.
        bw.flush();
    }

    /**
     * 20 columns include Scan Engine and 19 leave it out. The same two conditions are checked
     * again here, below, and in writeScanSynopsis, and all three must agree.
     */
    protected void writeMetaData(BufferedFormattedWriter bw, String dtID, boolean decorateProgressLink, boolean showEngineListing) throws IOException {
        // The repository is fetched again from the bean provider here rather than read from the
        // field.
        UserPrivilegeRepository userPrivRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
        if (userPrivRepository.getSitePrivileges((int) m_userID.getID()).canEditScanEngines() && showEngineListing) {
            bw.write("<MetaData cols=\"20\" id=\"");
        } else {
            bw.write("<MetaData cols=\"19\" id=\"");
        }
        // dtID is escaped because it is written inside a quoted attribute value.
        bw.writeEscaped(dtID);
        bw.write("\">");
        // Column order here is the cell order in writeScanSynopsis. Hidden columns still get a
        // cell in every row.
        bw.write("<Column name=\"Site ID\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Site Name\" type=\"string\" decorator=\"decorateSiteLink\"/>");
        bw.write("<Column name=\"Scan Type\" type=\"string\"/>");
        bw.write("<Column name=\"Scan ID\" type=\"number\" hidden=\"true\"/>");
        bw.write("<Column name=\"Started\" type=\"datetime\"/>");
        bw.write("<Column name=\"Distributed\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Scan Running\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Scan Integrating\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Devices Discovered\" type=\"number\"/>");
        bw.write("<Column name=\"Currently Scanning\" type=\"number\"/>");
        bw.write("<Column name=\"Completed Scans\" type=\"number\"/>");
        bw.write("<Column name=\"Pending Scans\" type=\"number\"/>");
        bw.write("<Column name=\"Vulnerabilities Discovered\" type=\"number\"/>");
        // Elapsed Raw gets the duration in milliseconds, and Elapsed gets the same value formatted
        // by displayScanHM.
        bw.write("<Column name=\"Elapsed Raw\" type=\"number\" hidden=\"true\" />");
        bw.write("<Column name=\"Elapsed\" type=\"string\"/>");
        bw.write("<Column name=\"Remaining\" type=\"string\"/>");
        // Only users with access to the scan's site get Progress decorated as a link to scan
        // history.
        if (decorateProgressLink) {
            bw.write("<Column name=\"Progress\" type=\"datetime\" decorator=\"decorateScanHistoryLink\"/>");
        } else {
            bw.write("<Column name=\"Progress\" type=\"datetime\"/>");
        }
        // When present, Scan Engine sits between Progress and Status, in the same place where
        // writeScanSynopsis writes its optional cell.
        if (userPrivRepository.getSitePrivileges((int) m_userID.getID()).canEditScanEngines() && showEngineListing) {
            bw.write("<Column name=\"Scan Engine\" type=\"string\"/>");
        }
        bw.write("<Column name=\"Status\" type=\"string\"/>");
        bw.write("<Column name=\"Scan Log\" type=\"string\"/>");
        bw.write("</MetaData>");
    }

    /**
     * Writes one tr row whose cells follow the column order from writeMetaData. siteID is written
     * as a plain number and siteName is escaped. showEngineListing must be the value given to
     * writeMetaData, or the cells after Progress shift by one column.
     */
    protected void writeScanSynopsis(BufferedFormattedWriter bw, Locale locale, ScanStatistics stats, BaseScan scan, String siteName, int siteID, boolean showEngineListing) throws IOException {
        ScanID scanID = scan.getScanID();
        ScanType scanType = scan.getScanType();
        String scanEngineName = scan.getScanEngineName();
        String scanIdNum = Long.toString((long) scanID.getID());
        boolean isRunning = stats.isRunning();
        int liveNodeCount = stats.getLiveNodeCount();
        int totalNodeCount = stats.getStartedNodeCount();
        int finishedNodeCount = stats.getCompletedNodeCount();
        // Derived count: for example, 10 started and 7 completed gives 3 running. The value is
        // only written when neither count is -1.
        int runningNodeCount = totalNodeCount - finishedNodeCount;
        int pendingNodeCount = stats.getPendingNodeCount();
        int vulnCount = stats.getVulnerabilityCount();
        long startTime = stats.startTime();
        long finishTime = stats.finishTime();
        // For a running scan the duration comes from the scan service. For a finished scan it is
        // calculated from the start and finish times in the statistics.
        long duration = (isRunning) ? m_scanService.getScanDuration(scanID) : ScanStatistics.calculateScanDuration(isRunning, startTime, finishTime);

        bw.write("<tr><td>");
        bw.write(Integer.toString(siteID));
        bw.write("</td><td>");
        // siteName comes from the caller, so it is escaped. export passes an empty string, which
        // gives an empty cell.
        bw.writeEscaped(siteName);
        bw.write("</td><td>");
        // The key comes from the enum constant's name, e.g. a constant A_B gives
        // "scan.type.a_b.label". The pretty name is used when no message exists.
        String label = "scan.type." + scanType.name().toLowerCase() + ".label";
        bw.write(m_messageSource.getMessage(label, null, scanType.getPrettyName(), locale));
        bw.write("</td><td>");
        bw.write(scanIdNum);
        bw.write("</td><td>");
        bw.write(Long.toString(startTime));
        bw.write("</td><td>");
        bw.write(stats.isDistributed() ? "1" : "0");
        bw.write("</td><td>");
        byte status = stats.status();
        // Both flags are taken from the status byte, independent of stats.isRunning.
        bw.write(ScanStatus.isRunning(status) ? "1" : "0");
        bw.write("</td><td>");
        bw.write(ScanStatus.isIntegrating(status) ? "1" : "0");
        bw.write("</td><td>");
        bw.write(Integer.toString(liveNodeCount));
        bw.write("</td><td>");
        // -1 marks an unknown count. If either count is -1, the started count is written as it is.
        // For example, 10 started with completed -1 gives "10", and started -1 gives "-1".
        if ((totalNodeCount != -1) && (finishedNodeCount != -1)) {
            bw.write(Integer.toString(runningNodeCount));
        } else {
            bw.write(Integer.toString(totalNodeCount));
        }
        bw.write("</td><td>");
        bw.write(Integer.toString(finishedNodeCount));
        bw.write("</td><td>");
        bw.write(Integer.toString(pendingNodeCount));
        bw.write("</td><td>");
        bw.write(Integer.toString(vulnCount));
        bw.write("</td><td>");
        // Raw milliseconds for the hidden Elapsed Raw column.
        bw.write(String.valueOf(duration));
        bw.write("</td><td>");
        bw.write(displayScanHM(duration));
        bw.write("</td><td>");
        //Remaining time not available for ScanStatisticsExporter
        bw.write("N/A");

        bw.write("</td><td>");
        // The Progress column, declared as a datetime, gets the finish time.
        bw.write(Long.toString(finishTime));
        bw.write("</td><td>");
        UserPrivilegeRepository userPrivRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
        // This check must match the one in writeMetaData. If it didn't, the row would have one
        // cell more or fewer than the declared columns.
        if (userPrivRepository.getSitePrivileges((int) m_userID.getID()).canEditScanEngines() && showEngineListing) {
            if (scan.getTotalEngines() > 1) {
                // For example, 3 engines gives "3 scan engines". This text is not localized.
                bw.writeEscaped(scan.getTotalEngines() + " scan engines");
            } else {
                bw.writeEscaped(scanEngineName);
            }
            // The cell separator is written inside the branch, so a hidden engine column leaves no
            // empty cell behind.
            bw.write("</td><td>");
        }
        // The disposition is chosen by stats.isRunning first and by the status byte only after
        // that. So a running scan reads "In progress" whatever its status byte is.
        writeScanDispositionText(bw, m_messageSource, locale, isRunning, status, stats.finishReason());
        bw.write("</td><td>");
        //Scan Log not available for ScanStatisticExporter
        bw.write("");
        bw.write("</td></tr>");
    }

    /**
     * Converts milliseconds to whole seconds, truncating. Above 60 seconds the leftover seconds
     * are dropped. E.g. 125,400 ms gives 125 s, shown as 120 s; 45,000 ms stays 45 s; exactly 60 s
     * is kept.
     */
    public static String displayScanHM(long duration) {
        // Integer division truncates. For example, 999 ms gives 0 s.
        int seconds = (int) (duration / 1000);
        // Durations of 60 seconds or less keep their exact seconds. Longer ones are cut down to
        // the whole minute.
        if (seconds > 60) {
            int remainingSeconds = seconds % 60;
            if (remainingSeconds != 0) {
                //round to the minute only if it's above one minute
                seconds = seconds - remainingSeconds;
            }
        }
        return TimeUtils.hms(seconds);
    }

    /**
     * Text for scan disposition column.
     */
    protected static void writeScanDispositionText(BufferedFormattedWriter bw, MessageSource message, Locale locale, boolean isRunning, byte status, String finishReason) throws IOException {
        String i18nCode;
        String text;

        // The running flag is checked before any status value, so it takes precedence over the
        // status byte.
        if (isRunning) {
            i18nCode = "scan.status.running.message";
            text = "In progress";
            bw.write(message.getMessage(i18nCode, null, text, locale));
        } else if (status == 2) {
            i18nCode = "scan.status.success.message";
            text = "Completed successfully";
            bw.write(message.getMessage(i18nCode, null, text, locale));
        } else if (status == 4) {
            i18nCode = "scan.status.failed.message";
            // The reason is HTML-escaped before it is used, so both the fallback text and the
            // message argument carry the escaped form.
            finishReason = StringEscapeUtils.escapeHtml(finishReason);
            // escapeHtml returns null for null, so a failure without a reason falls back to
            // "Failed " and passes a null argument.
            text = "Failed" + (finishReason == null ? " " : (" (" + finishReason + ")"));
            // The escaped reason is passed as the message's single argument, so a localized
            // message can place it where it needs.
            bw.write(message.getMessage(i18nCode, new Object[]{finishReason}, text, locale));
        } else if (status == 3) {
            i18nCode = "scan.status.stopped.message";
            // As with failures, the escaped reason serves as both the message argument and the end
            // of the fallback text.
            finishReason = StringEscapeUtils.escapeHtml(finishReason);
            text = "Stopped by " + finishReason;
            bw.write(message.getMessage(i18nCode, new Object[]{finishReason}, text, locale));
        } else if (status == 5) {
            i18nCode = "scan.status.paused.message";
            finishReason = StringEscapeUtils.escapeHtml(finishReason);
            text = "Paused by " + finishReason;
            bw.write(message.getMessage(i18nCode, new Object[]{finishReason}, text, locale));
        } else if (status == -1) {
            i18nCode = "scan.status.aborted.message";
            text = "Aborted";
            bw.write(message.getMessage(i18nCode, null, text, locale));
        } else if (status == 7) {
            i18nCode = "scan.status.integrating.message";
            text = "Integrating";
            bw.write(message.getMessage(i18nCode, null, text, locale));
        } else {
            i18nCode = "scan.status.unknown.message";
            text = "Unknown";
            bw.write(message.getMessage(i18nCode, null, text, locale));
        }
    }
}
