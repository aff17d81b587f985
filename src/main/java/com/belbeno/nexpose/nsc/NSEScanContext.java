package com.belbeno.nexpose.nsc;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.arf.ARFResultManager;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.scan.ingestor.ScanLogIngestor;

import java.io.File;
import java.util.List;

/**
 * The context of a scan that a remote engine runs for the console: the engine's ID of the scan,
 * its configuration, the ingestor of its results, and the status and statistics that the scan
 * status thread last read from the engine.
 */
public class NSEScanContext implements ISiloScanContext
{
    private final long                  m_remoteScanID;
    private final ScannableScanConfig   m_config;
    private final boolean               m_incremental;
    private final ScanLogIngestor       m_scanLogIngestor;
    private final SiteID                m_siteID;
    private final SiloScanID            m_scanID;
    private final ARFResultManager      m_arfResultManager;
    private final long                  m_startTime;
    private volatile byte               m_status = ScanStatus.STATUS_RUNNING.getCode();
    private volatile long               m_finishTime = -1;
    private volatile ScanStatistics     m_cachedStatistics;

    public NSEScanContext(long remoteScanID, ScannableScanConfig config, boolean incremental, ScanLogIngestor scanLogIngestor, SiteID siteID,
            ScanID scanID, ARFResultManager arfResultManager)
    {
        m_remoteScanID = remoteScanID;
        m_config = config;
        m_incremental = incremental;
        m_scanLogIngestor = scanLogIngestor;
        m_siteID = siteID;
        m_scanID = new SiloScanID(config.getSiloID(), scanID.getID());
        m_arfResultManager = arfResultManager;
        m_startTime = System.currentTimeMillis();
    }

    /**
     * @return the engine's ID of the scan.
     */
    public long getRemoteScanID()
    {
        return m_remoteScanID;
    }

    public boolean isIncrementalScan()
    {
        return m_incremental;
    }

    /**
     * @return the ingestor that takes the scan's results into the console.
     */
    public ScanLogIngestor getScanLogIngestor()
    {
        return m_scanLogIngestor;
    }

    public SiteID getSiteID()
    {
        return m_siteID;
    }

    public ARFResultManager getARFResultManager()
    {
        return m_arfResultManager;
    }

    /**
     * @return the statistics last read from the engine, or null before the first read.
     */
    public ScanStatistics getCachedStatistics()
    {
        return m_cachedStatistics;
    }

    public void setCachedStatistics(ScanStatistics statistics)
    {
        m_cachedStatistics = statistics;
    }

    /**
     * Records the scan's status; a finished status records when it finished.
     */
    public void setScanStatus(byte status)
    {
        if (ScanStatus.isFinished(status) && !ScanStatus.isFinished(m_status))
        {
            m_finishTime = System.currentTimeMillis();
        }

        m_status = status;
    }

    @Override
    public SiloID getSiloID()
    {
        return m_config.getSiloID();
    }

    /**
     * @return the console's ID of the scan, in the silo of its configuration.
     */
    @Override
    public SiloScanID getScanID()
    {
        return m_scanID;
    }

    @Override
    public String getScanName()
    {
        return m_config.getName();
    }

    @Override
    public ScannableScanConfig getConfig()
    {
        return m_config;
    }

    @Override
    public ScanConfig getScanConfig()
    {
        return m_config.getScanConfig();
    }

    @Override
    public File getScanTempDir()
    {
        // The results of a remote scan stay on its engine until they are imported.
        return null;
    }

    @Override
    public OEMConfig getOEMConfig()
    {
        return NSC.getOEMConfig();
    }

    @Override
    public byte getStatus()
    {
        return m_status;
    }

    @Override
    public long getStartTime()
    {
        return m_startTime;
    }

    @Override
    public long getFinishTime()
    {
        return m_finishTime;
    }

    @Override
    public String getFinishReason()
    {
        ScanStatistics statistics = m_cachedStatistics;

        return statistics == null ? null : statistics.finishReason();
    }

    @Override
    public int getVulnerabilityCount(int severity)
    {
        return getVulnerabilityCount(severity, true, true, true);
    }

    @Override
    public int getVulnerabilityCount(int severity, boolean includeExploits, boolean includeVersion, boolean includePotential)
    {
        ScanStatistics statistics = m_cachedStatistics;

        return statistics == null ? 0 : statistics.getVulnerabilityCount(severity, includeExploits, includeVersion, includePotential);
    }

    @Override
    public List<LicensedOption> getLicensedOptions()
    {
        IFeatureSet featureSet = SiloFeatureSet.getSiloFeatureSet(getSiloID());

        return featureSet == null ? null : featureSet.getLicensedOptions();
    }
}
