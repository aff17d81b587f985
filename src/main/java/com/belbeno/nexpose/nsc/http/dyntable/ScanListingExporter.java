/*
 * Writes DynTable XML listings of scans for the requesting user. One listing covers active scans
 * across all sites, and the other covers a single site, either its active scans only or its full
 * history. The constructor captures the user, silo and services once. Each export writes the
 * header and column MetaData through writeMetaData, then one row per listed scan through
 * writeScanSynopsis, then closes the tags and flushes. Active scan IDs pass through the privilege
 * repository before rows are written. Listed active scans get live statistics from the scan data
 * service, while other scans use the site's stored statistics.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Collections;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.IScanDataService;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;

import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class ScanListingExporter {

    /**
     * Filled once in the constructor; the cast there throws ClassCastException unless the user ID
     * object is an Integer.
     */
    private int m_userID;
    private SiloID m_siloID;
    private ScanService m_scanService;
    private SiteService m_siteService;
    private UserPrivilegeRepository m_userPrivilegeRepository;

    public ScanListingExporter() {
        // Captures the user and silo at construction, so every later privilege check and
        // statistics lookup on this instance uses these values.
        m_userID = (Integer) NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID().getID();
        m_siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
        m_userPrivilegeRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
        m_scanService = NSCAvoidUsingMeBeanProvider.getScanService();
        m_siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
    }

    /**
     * Produces a list of active scans.
     *
     * @param bw the writer which will produce output
     */
    public void export(BufferedFormattedWriter bw, String dtID) throws IOException, SiteServiceException {
        // The opening tags here must match the closing tags written at the end. Passing true gives
        // the Progress column the scan-history link decorator.
        bw.write("<DynTable>");
        writeMetaData(bw, dtID, true);
        bw.write("<Data>");

        // get active scans and filter based on the user's site access
        Set<ScanID> activeScanIDs = m_scanService.getActiveScans()
                .values()
                .stream()
                .flatMap(List::stream)
                .map(BaseScan::getScanID)
                .collect(Collectors.toSet());
        // Only scans the user may access survive this filter. The result is copied into a Set,
        // which is the form handed to the two lookups below.
        Collection<ScanID> filteredActiveScanIDs = m_userPrivilegeRepository.filterAccessibleScans(m_userID, activeScanIDs);
        Set<ScanID> filteredScanIDs_copy = Collections.setOfAll(filteredActiveScanIDs);

        // Groups the accessible active scans by site, so the loop below can find each site's scans
        // by site ID.
        Map<SiteID, Set<ScanID>> siteIDScanMap = m_scanService.getSiteIDScanMap(filteredScanIDs_copy);
        Map<ScanID, BaseScan> scans = m_scanService.getScans(filteredScanIDs_copy);

        // iterate through all sites and all active scans for those sites
        Collection<Site> sites = m_siteService.getSites();
        // Rows appear in the order getSites returns sites. A site with no accessible active scan
        // has no map entry and is skipped by the null check.
        for (Site site : sites) {
            Set<ScanID> siteScanIDs = siteIDScanMap.get(site.getID());

            if (siteScanIDs != null) {
                for (ScanID scanID : siteScanIDs) {
                    BaseScan scan = scans.get(scanID);
                    // Statistics for an active scan are fetched live for each row, with defaults
                    // substituted if the lookup fails.
                    ScanStatistics scanStats = getActiveScanStatistics(scan.getScanID());
                    writeScanSynopsis(bw, scanStats, scan, site.getName(), site.getID(), true);
                }
            }
        }

        // Flushing pushes the buffered document out even when no rows were written, leaving an
        // empty Data element.
        bw.write("</Data></DynTable>");
        bw.flush();
    }

    /**
     * Produces a listing of scans for a given site or a subset containing only active scans for said site.
     */
    public void export(BufferedFormattedWriter bw, String dtID, SiteID siteID, boolean onlyActiveScans) throws IOException, SiteServiceException {
        // Writes the header, then finds this site's active scans the user may access. It then
        // writes either only those scans or every scan of the site, newest first.
        bw.write("<DynTable>");
        // This privilege only decides whether the Progress column gets the history-link decorator.
        // Rows below always pass true for the engine cell.
        final boolean showEngineListing = m_userPrivilegeRepository.getSitePrivileges(m_userID)
                                                                    .canViewSite();
        Site site = m_siteService.getSite(siteID);

        writeMetaData(bw, dtID, showEngineListing);
        bw.write("<Data>");

        // Yields an empty set when the site has no active scans, so the filter and grouping still
        // run on empty input.
        Set<ScanID> activeScanIDs = getActiveScanIDs(siteID);
        Collection<ScanID> filteredActiveScanIDs = m_userPrivilegeRepository.filterAccessibleScans(m_userID, activeScanIDs);
        Set<ScanID> filteredACtiveScanIDs_copy = Collections.setOfAll(filteredActiveScanIDs);
        // Re-grouping by site and taking this site's entry gives null when no accessible active
        // scan remains. Both branches check for that null.
        Set<ScanID> filteredActiveScans = m_scanService.getSiteIDScanMap(filteredACtiveScanIDs_copy).get(siteID);

        if (onlyActiveScans) {
            if (filteredActiveScans != null) {
                Map<ScanID, BaseScan> activeScans = m_scanService.getScans(filteredActiveScans);
                for (BaseScan scan : activeScans.values()) {
                    ScanStatistics scanStats = getActiveScanStatistics(scan.getScanID());
                    writeScanSynopsis(bw, scanStats, scan, site.getName(), siteID, true);
                }
            }
        } else {
            // Full listing for the site. Active scans in it are still shown with live statistics.
            List<BaseScan> scans = m_scanService.getScans(siteID, false);
            // Sort DESC by Scan ID (newer scans first).
            scans.sort(new Comparator<BaseScan>() {
                @Override
                public int compare(BaseScan o1, BaseScan o2) {
                    // Comparing o2 to o1 reverses the natural order. For example, scan IDs 5 and 9
                    // sort as 9 then 5.
                    return ((Long) o2.getScanID().getID()).compareTo((Long) o1.getScanID().getID());
                }
            });

            // Stored statistics for the whole site are fetched once here, rather than once per
            // scan.
            Map<ScanID, ScanStatistics> siteScanStatistics = m_scanService.siteScanStatistics(siteID);

            for (BaseScan scan : scans) {
                // An active scan the user may access uses live statistics. Every other scan uses
                // the stored site statistics fetched above.
                if ((filteredActiveScans != null) && filteredActiveScans.contains(scan.getScanID())) {
                    ScanStatistics scanStats = getActiveScanStatistics(scan.getScanID());
                    writeScanSynopsis(bw, scanStats, scan, site.getName(), siteID, true);
                } else {
                    // A scan absent from the stored statistics map returns null here, which leads
                    // to the fallback below.
                    ScanStatistics scanStats = siteScanStatistics.get(scan.getScanID());
                    if (scanStats == null) {
                        // fall back to default statistics rather than failing the whole listing
                        LoggerConstants.DEFAULT_LOGGER.error("Scan statistics missing for scan {}. Using default/unknown scan statistics.", scan.getScanID());
                        scanStats = ScanStatistics.defaultScanStatistics(false);
                    }
                    writeScanSynopsis(bw, scanStats, scan, site.getName(), siteID, true);

                }
            }
        }

        bw.write("</Data></DynTable>");
        bw.flush();
    }

    private Set<ScanID> getActiveScanIDs(SiteID siteID) {
        // The active-scan map is keyed by the site's numeric ID, and each value is that site's
        // list of running scans.
        Map<Integer, List<BaseScan>> activeScans = m_scanService.getActiveScans();
        if (activeScans.containsKey(siteID.getID())) {
            return activeScans
                    .get(siteID.getID())
                    .stream()
                    .map(BaseScan::getScanID)
                    .collect(Collectors.toSet());
        } else {
            return java.util.Collections.emptySet();
        }
    }

    private ScanStatistics getActiveScanStatistics(ScanID scanID) {
        // Statistics are read through a silo-qualified scan ID, so the silo captured at
        // construction takes part in every lookup.
        IScanDataService scanDataService = NSC.getScanDataService();

        ScanStatistics scanStatistics = null;

        // Any exception is logged and replaced by default statistics, so one failed lookup does
        // not abort the listing.
        try {
            scanStatistics = scanDataService.getScanStatistics(new SiloScanID(m_siloID, (Long) scanID.getID()));
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to retrieve scan statistics for scan {}. Using default/unknown scan statistics.", scanID, e);
            scanStatistics = ScanStatistics.defaultScanStatistics(false);
        }
        return scanStatistics;
    }

    protected void writeMetaData(BufferedFormattedWriter bw, String dtID, boolean decorateProgressLink) throws IOException {
        // The cols count must equal the Column elements written below. That is 20 base columns,
        // plus Scan Engine when the user can edit scan engines.
        if (m_userPrivilegeRepository.getSitePrivileges(m_userID).canEditScanEngines()) {
            bw.write("<MetaData cols=\"21\" id=\"");
        } else {
            bw.write("<MetaData cols=\"20\" id=\"");
        }
        // The dtID comes from the caller, so it is escaped before being placed inside the
        // attribute quotes.
        bw.writeEscaped(dtID);
        bw.write("\">");
        bw.write("<Column name=\"Site ID\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Scan ID\" type=\"number\" hidden=\"true\"/>");
        bw.write("<Column name=\"Site Name\" type=\"string\" decorator=\"decorateSiteLink\"/>");
        bw.write("<Column name=\"Scan Type\" type=\"string\"/>");
        bw.write("<Column name=\"Scan Name\" type=\"string\"/>");
        bw.write("<Column name=\"Started By\" type=\"string\"/>");
        bw.write("<Column name=\"Started\" type=\"datetime\"/>");
        bw.write("<Column name=\"Distributed\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Status Code\" type=\"string\" hidden=\"true\"/>");
        bw.write("<Column name=\"Devices Discovered\" type=\"number\"/>");
        bw.write("<Column name=\"Currently Scanning\" type=\"number\"/>");
        bw.write("<Column name=\"Completed Scans\" type=\"number\"/>");
        bw.write("<Column name=\"Pending Scans\" type=\"number\"/>");
        bw.write("<Column name=\"Vulnerabilities Discovered\" type=\"number\"/>");
        bw.write("<Column name=\"Elapsed Raw\" type=\"number\" hidden=\"true\" />");
        bw.write("<Column name=\"Elapsed\" type=\"string\"/>");
        bw.write("<Column name=\"Remaining\" type=\"string\"/>");
        if (decorateProgressLink) {
            bw.write("<Column name=\"Progress\" type=\"datetime\" decorator=\"decorateScanHistoryLink\"/>");
        } else {
            bw.write("<Column name=\"Progress\" type=\"datetime\"/>");
        }
        // Repeats the privilege check from the top, so the optional column agrees with the cols
        // count declared there.
        if (m_userPrivilegeRepository.getSitePrivileges(m_userID).canEditScanEngines()) {
            bw.write("<Column name=\"Scan Engine\" type=\"string\"/>");
        }
        bw.write("<Column name=\"Status\" type=\"string\"/>");
        bw.write("<Column name=\"Scan Log\" type=\"string\"/>");
        bw.write("</MetaData>");
    }

    /**
     * Writes one tr row whose cells follow the MetaData column order exactly. Adding or removing a
     * cell here requires the same change in writeMetaData.
     */
    protected void writeScanSynopsis(BufferedFormattedWriter bw, ScanStatistics stats, BaseScan scan, String siteName, SiteID siteID, boolean showEngineListing) throws IOException, SiteServiceException {
        ScanID scanID = scan.getScanID();
        ScanType scanType = scan.getScanType();
        String scanName = (scan.getScanName() == null) ? "" : scan.getScanName();
        String scanEngineName = scan.getScanEngineName();
        String scannedBy = scan.getUsername();
        String scanIdNum = Long.toString((long) scanID.getID());
        boolean isRunning = stats.isRunning();
        int liveNodeCount = stats.getLiveNodeCount();
        int totalNodeCount = stats.getStartedNodeCount();
        int finishedNodeCount = stats.getCompletedNodeCount();
        // Derived count of nodes still being scanned. For example, 10 started and 4 completed
        // gives 6. A -1 in either input is handled where the cell is written.
        int runningNodeCount = totalNodeCount - finishedNodeCount;
        int pendingNodeCount = stats.getPendingNodeCount();
        int vulnCount = stats.getVulnerabilityCount();
        long startTime = stats.startTime();
        long finishTime = stats.finishTime();
        // A running scan takes its duration from the scan service. Otherwise the duration is
        // computed from the start and finish times in the statistics.
        long duration = (isRunning) ? m_scanService.getScanDuration(scanID) : ScanStatistics.calculateScanDuration(isRunning, startTime, finishTime);

        bw.write("<tr><td>");
        bw.write(Integer.toString((int) siteID.getID()));
        bw.write("</td><td>");
        bw.write(scanIdNum);
        bw.write("</td><td>");
        bw.writeEscaped(siteName);
        bw.write("</td><td>");
        bw.write(scanType.getPrettyName());
        bw.write("</td><td>");
        bw.writeEscaped(scanName);
        bw.write("</td><td>");
        bw.writeEscaped(scannedBy);
        bw.write("</td><td>");
        bw.write(Long.toString(startTime));
        bw.write("</td><td>");
        bw.write(stats.isDistributed() ? "1" : "0");
        bw.write("</td><td>");
        byte status = stats.status();
        bw.write(ScanStatus.fromByte(status).getCharStatus());
        bw.write("</td><td>");
        bw.write(Integer.toString(liveNodeCount));
        bw.write("</td><td>");
        // When either count is -1, the subtraction is meaningless, so the started count is written
        // as is. For example, started -1 and completed 4 writes -1 rather than -5.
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
        // The same raw duration fills both the hidden Elapsed Raw cell and the visible Elapsed
        // cell.
        bw.write(String.valueOf(duration));
        bw.write("</td><td>");
        bw.write(String.valueOf(duration));
        bw.write("</td><td>");
        // Remaining time not available for ScanListing
        bw.write("N/A");

        bw.write("</td><td>");
        // The Progress cell holds the finish time, and the Progress column is declared as a
        // datetime.
        bw.write(Long.toString(finishTime));
        bw.write("</td><td>");
        // The engine cell and its separator are written only under the same privilege that adds
        // the Scan Engine column. Every caller passes true, so rows match the header.
        if (m_userPrivilegeRepository.getSitePrivileges(m_userID).canEditScanEngines()) {
            if (showEngineListing) {
                // A scan run on more than one engine shows a combined display name from the scan
                // service instead of a single engine name.
                if (scan.getTotalEngines() > 1) {
                    bw.writeEscaped(m_scanService.getEngineListingDisplayName(scanID, scan.getTotalEngines()));
                } else {
                    bw.writeEscaped(scanEngineName);
                }
                bw.write("</td><td>");
            }
        }
        // Status cell, followed by an empty Scan Log cell to complete the row.
        writeScanDispositionText(bw, isRunning, status, stats.finishReason());
        bw.write("</td><td>");
        // Scan Log not available for ScanListing
        bw.write("");
        bw.write("</td></tr>");
    }

    /**
     * Text for scan disposition column
     */
    private void writeScanDispositionText(BufferedFormattedWriter bw, boolean isRunning, byte status, String finishReason) throws IOException {
        // A running scan reads In progress whatever its status byte is. Otherwise the status byte
        // selects the text, and any byte not listed reads Unknown.
        if (isRunning) {
            bw.write("In progress");
        } else if (status == 2) {
            bw.write("Completed successfully");
        } else if (status == 4) {
            bw.write("Failed");
            // A failure reason is added in parentheses only when one is present. Stopped and
            // paused scans always append the escaped finishReason.
            if (finishReason != null) {
                bw.write(" (");
                bw.writeEscaped(finishReason);
                bw.write(")");
            }
        } else if (status == 3) {
            bw.write("Stopped by ");
            bw.writeEscaped(finishReason);
        } else if (status == 5) {
            bw.write("Paused by ");
            bw.writeEscaped(finishReason);
        } else if (status == -1) {
            bw.write("Aborted");
        } else if (status == 7) {
            bw.write("Integrating");
        } else {
            bw.write("Unknown");
        }
    }
}
