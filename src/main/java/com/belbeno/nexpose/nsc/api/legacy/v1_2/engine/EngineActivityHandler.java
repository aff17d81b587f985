package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.engine.IEngineInfoService;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.scan.ScanSummary;
import com.belbeno.nexpose.nsc.web.config.provider.EngineInfoServiceProvider;
import com.belbeno.nexpose.scan.IMasterScanManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.site.SiteService;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * Reports the active scans on one physical engine, with a summary for each scan that still maps to
 * a site.
 */
public class EngineActivityHandler extends Handler<EngineActivityRequest, EngineActivityResponse> {
    public EngineActivityHandler() {
        super(EngineActivityRequest.class, EngineActivityResponse.class);
    }

    @Override
    public EngineActivityResponse handle(EngineActivityRequest request, HttpSession session) throws IOException, ScanEngineServiceException {
        /* collect the details of the related resources. */
        int engineID = request.getEngineID();
        ScanEngineService scanEngineService = getScanEngineService();
        SiteService siteService = getSiteService();
        ScanEngine scanEngine = scanEngineService.getScanEngine(engineID);
        // An unknown ID, a virtual engine and an engine without a scan manager each end the
        // request before any statistics are gathered.
        if (scanEngine == null) {
            throw new IllegalArgumentException("An engine with the ID '"+
                                               engineID +"' does not exist.");
        }
        if (scanEngine.isVirtual()) {
            throw new IllegalArgumentException("An engine with the ID '"+
                                               engineID +"' is virtual.");
        }
        if (getMasterScanManager().getScanManager(scanEngine.getEngineID()) == null) {
            throw new IllegalArgumentException("Scan manager for engine with name '"+
                                               scanEngine.getName() +"' does not exist.");
        }
        /* collect the statistics from the sub-scans for this engine. */
        EngineID engineId = scanEngine.getEngineID();
        IEngineInfoService engineInfoService = getEngineInfoService();
        // An engine with no active scans produces an empty summary list, not an error.
        Set<SiloScanID> activeSubScanIds = engineInfoService.getActiveScansForEngine(engineId);
        List<ScanSummary> scanSummaries = new ArrayList<ScanSummary>();
        for (SiloScanID siloScanId : activeSubScanIds) {
            try {
                SiteID siteId = siteService.getSiteID(siloScanId);
                // Scans with no site ID are skipped without being logged.
                if (siteId != null) { /* the scan may have been deleted or completed. */
                    ScanStatistics ss = engineInfoService.getScanStatisticsForEngine(engineId, siloScanId);
                    // The first argument is the engine ID from the request, not the EngineID
                    // object.
                    scanSummaries.add(new ScanSummary(engineID, (Long)siloScanId.getID(), (Integer)siteId.getID(), ss));
                }
            } catch (Throwable t) {
                /* keep going even if we can not retrieve the details of a particular scan */
                LoggerConstants.DEFAULT_LOGGER.info("Problem retrieving scan statistics for scan {}.", siloScanId, t);
            }
        }
        // The list holds only scans whose lookups succeeded, so it may be shorter than the set of
        // active scans.
        return new EngineActivityResponse(request.getSyncID(), scanSummaries);
    }

    /**
     * @return the site service for obtaining information about sites.
     */
    protected SiteService getSiteService() {
        return NexsharedAvoidUsingMeBeanProvider.getSiteService();
    }

    /**
     * @return the engine service for obtaining information about scan engines.
     */
    protected ScanEngineService getScanEngineService() {
        return NexsharedAvoidUsingMeBeanProvider.getScanEngineService();
    }

    /**
     * @return the scan manager for obtaining information about scans.
     */
    protected IMasterScanManager getMasterScanManager() {
        return NSC.getScanManager();
    }

    /**
     * @return the engine information service for communicating with the engines.
     */
    protected IEngineInfoService getEngineInfoService() {
        // A new provider is created on each call.
        return new EngineInfoServiceProvider().getEngineInfoService();
    }

    /**
     * @return the license manager for requesting information about the license.
     */
    protected NexposeLicenseManager getLicenseManager() {
        return NSC.getLicenseManager();
    }

    /**
     * @return the certificate for identifying the NSC server to the Nexpose Engine.
     */
    protected X509Certificate getServerCertificate() {
        return NSC.getServerCertificate();
    }
}
