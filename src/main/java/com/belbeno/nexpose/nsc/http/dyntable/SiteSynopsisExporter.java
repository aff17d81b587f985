/*
 * Builds the site list DynTable for the requesting user: eighteen columns and one row per site,
 * where hidden columns carry IDs and flags and visible ones carry counts, risk and engine data.
 * Export first gathers all active scans, keeps those the user may access and groups them by site.
 * Each row then uses that map to pick the site's current scan and derive a numeric status code,
 * and uses the user's site privileges to set the scan and edit flags. The silo and user are
 * captured at construction, so an instance reflects the request in which it was created.
 */
package com.belbeno.nexpose.nsc.http.dyntable;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.lang.Collections;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.SitePrivileges;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.engine.ScanEngineType;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.BaseScan;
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
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Export the site synopsis information.
 *
 * @apiviz.exclude
 */
public class SiteSynopsisExporter
{
    private SiteService m_siteService;
    /**
     * Unlike the other collaborators, this one is resolved at field initialization, before the
     * constructor body runs.
     */
    private ScanService m_scanService = NSCAvoidUsingMeBeanProvider.getScanService();
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private SiloID m_siloID;
    private UserID m_userID;

    /**
     * The silo ID and user ID read here are reused for every scan statistics lookup and privilege
     * check in later exports from this instance.
     */
    public SiteSynopsisExporter()
    {
        m_siteService = NexsharedAvoidUsingMeBeanProvider.getSiteService();
        m_siloID = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider().getID();
        m_userID = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().getID();
        m_userPrivilegeRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();
    }

    public void export(final BufferedFormattedWriter bufferedFormattedWriter,
                       final String tableName,
                       final FTSearchCriteria ftSearchCriteria,
                       final boolean includeAgentSites)
        throws IOException, SiteServiceException
    {
        // Active scans arrive grouped in a map of collections; flattening them and collecting to a
        // set yields each scan ID once, and that set is then narrowed to the scans this user can
        // access.
        final Set<ScanID> scanIDs = m_scanService.getActiveScans()
            .values()
            .stream()
            .flatMap(Collection::stream)
            .map(BaseScan::getScanID)
            .collect(Collectors.toSet());
        final Collection<ScanID> accessibleScans = m_userPrivilegeRepository.filterAccessibleScans(m_userID.getID(), scanIDs);

        // A site whose active scans were all filtered out has no entry in this map, so its row
        // falls back to the status codes based on the last scan type.
        Map<SiteID, Set<ScanID>> siteIDScanMap = m_scanService.getSiteIDScanMap(Collections.setOfAll(accessibleScans));

        bufferedFormattedWriter.write("<DynTable>");
        // The cols value and the eighteen Column elements must match the eighteen cells
        // handleSiteSynopsis writes per row, in the same order.
        bufferedFormattedWriter.write("<MetaData cols=\"18\" id=\"");
        bufferedFormattedWriter.writeEscaped(tableName);
        bufferedFormattedWriter.write("\">");
        bufferedFormattedWriter.write("<Column name=\"Site ID\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Scan ID\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"IsDynamic\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Active Scan ID\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Scan Flag\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Scan Status Code\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Edit Flag\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Agent Flag\" type=\"number\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Site Discovery Status\" type=\"istring\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Site Name\" type=\"istring\" decorator=\"decorateSiteLink\"/>");
        bufferedFormattedWriter.write("<Column name=\"Scanned Devices\" type=\"number\"/>");
        bufferedFormattedWriter.write("<Column name=\"Vulns\" hint=\"Vulnerabilities\" type=\"number\"/>");
        bufferedFormattedWriter.write("<Column name=\"Risk Score TS\" type=\"date\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"Risk Score\" hint=\"Risk Score\" type=\"number\"/>");
        bufferedFormattedWriter.write("<Column name=\"Scan Engine\" hint=\"Scan Engine\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Type\" hint=\"Type\" type=\"istring\"/>");
        bufferedFormattedWriter.write("<Column name=\"Last Scan\" type=\"date\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("<Column name=\"isEpSecSite\" type=\"istring\" hidden=\"true\"/>");
        bufferedFormattedWriter.write("</MetaData>");
        bufferedFormattedWriter.write("<Data>");
        // A null search criteria lists every site; otherwise only sites that match the criteria
        // are exported.
        Collection<Site> sites = ftSearchCriteria == null ? m_siteService.getSites() : m_siteService.getSites(ftSearchCriteria);
        // When agent sites are excluded, the list is filtered before any row is written, so the
        // table omits them instead of flagging them.
        if(!includeAgentSites)
        {
            sites = sites.stream().filter(site -> !Site.SiteType.AGENT.equals(site.getSiteType())).collect(Collectors.toList());
        }

        for(final Site site : sites)
        {
            handleSiteSynopsis(bufferedFormattedWriter, site, siteIDScanMap);
        }
        bufferedFormattedWriter.write("</Data>");
        bufferedFormattedWriter.write("</DynTable>");
        bufferedFormattedWriter.flush();
    }

    private void handleSiteSynopsis(final BufferedFormattedWriter bufferedFormattedWriter,
                                    final Site site,
                                    Map<SiteID, Set<ScanID>> siteIDScanMap)
    {
        final SiteID siteID = site.getID();

        // Status codes: 0/2 = ad hoc scan running/paused, 1/3 = scheduled scan running/paused,
        // 4 = no active ad hoc scan, 5 = no active scheduled scan, 6 = integrating, 7 = agent import
        int scanStatusCode = -1;

        // An absent or empty set means this site has no accessible active scan.
        Set<ScanID> scanIDs = siteIDScanMap.get(site.getID());
        ScanID scanID = null;
        if (scanIDs != null && !scanIDs.isEmpty())
        {
            // With several active scans the highest numeric scan ID is chosen, e.g. {12, 40}
            // yields 40; the cast requires these IDs to hold Long values.
            scanID = scanIDs.stream().max(Comparator.comparing(id -> (Long)id.getID())).get();
        }
        if(scanID == null)
        {
            // no active scan: code derived from the last scan type
            ScanType type = site.getLastScanType();
            // Scan types not listed in this switch leave the code at -1.
            switch(type)
            {
                case SCAN_TYPE_SCHEDULED:
                    scanStatusCode = 5;
                    break;

                case SCAN_TYPE_IMPORT:
                case SCAN_TYPE_ADHOC:
                case SCAN_TYPE_AUTOMATED:
                    scanStatusCode = 4;
                    break;

                case SCAN_TYPE_AGENT_IMPORT:
                    scanStatusCode = 7;
                    break;
            }
        }
        else
        {
            // Statistics are looked up under the current silo ID. A read failure is logged and
            // leaves the statistics null, so the row is still written from the active scan type.
            SiloScanID siloScanID = new SiloScanID(m_siloID, scanID.getID());
            ScanStatistics scanStatistics = null;
            try
            {
                scanStatistics = NSC.getScanManager().getScanStatistics(siloScanID);
            }
            catch(IOException e)
            {
                LoggerConstants.DEFAULT_LOGGER.error(
                    LogUtils.format("Unable to retrieve the scan statistics when exporting site synopsis.", LogUtils.forSite(siteID), LogUtils.forScan(scanID)), e);
            }
            // Integrating takes precedence over running or paused: when the statistics report it,
            // code 6 is used and the active scan type is not consulted.
            if(scanStatistics != null && ScanStatus.isIntegrating(scanStatistics.status()))
            {
                scanStatusCode = 6;
            }
            else
            {
                final ScanType activeScanType = site.getActiveScanType();
                // Paused state selects the odd code, e.g. a paused scheduled scan gives 3 and a
                // running ad hoc scan gives 0; active types not listed keep -1.
                switch(activeScanType)
                {
                    case SCAN_TYPE_SCHEDULED:
                        scanStatusCode = site.isActiveScanPaused()
                            ? 3
                            : 1;
                        break;

                    case SCAN_TYPE_ADHOC:
                    case SCAN_TYPE_AUTOMATED:
                    case SCAN_TYPE_IMPORT:
                        scanStatusCode = site.isActiveScanPaused()
                            ? 2
                            : 0;
                        break;
                }
            }
        }

        SitePrivileges sitePrivileges = m_userPrivilegeRepository.getSitePrivileges(m_userID, site.getID());
        // When no privileges are stored, a default SitePrivileges object is used, so the flag
        // checks below always have an object to call.
        if (sitePrivileges == null)
            sitePrivileges = new SitePrivileges();

        final int siteIdInt = siteID.getID();
        // Agent sites always get 0 for the scan and edit flags, whatever the privileges, and 1 for
        // the agent flag.
        final boolean isAgent = Site.SiteType.AGENT.equals(site.getSiteType());
        try
        {
            bufferedFormattedWriter.write("<tr><td>");
            bufferedFormattedWriter.write(Integer.toString(siteIdInt));
            // A site without a last scan writes -1 in the next cell, matching the -1 used in the
            // active scan cell when no scan was chosen.
            bufferedFormattedWriter.write("</td><td>");
            // hidden last scan ID
            bufferedFormattedWriter.write(Long.toString(site.getLastScanID() == null ? -1 : site.getLastScanID().getID()));
            bufferedFormattedWriter.write("</td><td>");
            // hidden isDynamic flag
            bufferedFormattedWriter.write(site.isDynamic() ? "1" : "0");
            bufferedFormattedWriter.write("</td><td>");
            // hidden scan ID
            bufferedFormattedWriter.write(Long.toString(
                scanID == null ? -1 : scanID.getID()));
            bufferedFormattedWriter.write("</td><td>");
            // hidden scan flag
            bufferedFormattedWriter.write(!isAgent && sitePrivileges.canStartAdHocScans() ? "1" : "0");
            bufferedFormattedWriter.write("</td><td>");
            // hidden scan status code
            bufferedFormattedWriter.write(String.valueOf(scanStatusCode));
            bufferedFormattedWriter.write("</td><td>");
            // hidden edit flag
            bufferedFormattedWriter.write(!isAgent && sitePrivileges.canEditSite() ? "1" : "0");
            bufferedFormattedWriter.write("</td><td>");
            // hidden agent flag
            bufferedFormattedWriter.write(isAgent ? "1" : "0");
            // A null discovery status is written as an empty cell, so the number of cells per row
            // stays fixed.
            bufferedFormattedWriter.write("</td><td>");
            // hidden discoveryStatus
            bufferedFormattedWriter.writeEscaped(site.getStatus() == null ? "" : site.getStatus().name());
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.writeEscaped(site.getName());
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.write(Integer.toString(site.getAssetCount()));
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.write(Integer.toString(site.getTotalVulns()));
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.write(Long.toString(site.getRiskScoreTS()));
            bufferedFormattedWriter.write("</td><td>");
            // The risk score is cast to float before formatting, so the cell carries float
            // precision.
            bufferedFormattedWriter.write(Float.toString((float)site.getRiskScore()));
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.writeEscaped(site.getEngineName());
            bufferedFormattedWriter.write("</td><td>");
            // The visible Type column repeats the dynamic flag as 1 or 0 rather than a text label.
            bufferedFormattedWriter.write(site.isDynamic() ? "1" : "0");
            bufferedFormattedWriter.write("</td><td>");
            bufferedFormattedWriter.write(Long.toString(site.getLastScanDate()));
            bufferedFormattedWriter.write("</td><td>");
            // 1 marks a site whose engine type is VMWARE_EPSEC; any other or null engine type
            // gives 0.
            bufferedFormattedWriter.write(ScanEngineType.VMWARE_EPSEC.equals(site.getEngineType()) ? "1" : "0");
            bufferedFormattedWriter.write("</td></tr>");
        }
        catch(IOException ioe)
        {
            // Row write failures become unchecked here because handleSiteSynopsis declares no
            // checked exceptions; export still throws IOException for header and footer writes.
            throw new RuntimeException(ioe);
        }
    }
}
