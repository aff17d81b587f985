package com.belbeno.nexpose.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.nsc.scan.log.ScanEventDatabaseHandler;
import com.belbeno.nexpose.oem.OEMConfig;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The context of an offline scan: a scan whose results are already in its directory and that the
 * local scan manager imports, with the statistics that the scan had when it stopped.
 */
public class OfflineScanContext implements ISiloScanContext
{
    private final ScanID m_scanID;
    private final ScannableScanConfig m_config;
    private final ScanEventDatabaseHandler m_eventHandler;
    private final ScanManager m_scanManager;
    private final OEMConfig m_oemConfig;
    private final ScanStatistics m_statistics;
    private final File m_scanDirectory;
    private final long m_startTime = System.currentTimeMillis();
    private byte m_status;
    private String m_finishReason;
    private long m_finishTime;

    public OfflineScanContext(ScanID scanID, byte status, ScannableScanConfig config, ScanEventDatabaseHandler eventHandler, ScanManager scanManager,
        OEMConfig oemConfig, ScanStatistics statistics, File scanDirectory)
    {
        m_scanID = scanID;
        m_status = status;
        m_config = config;
        m_eventHandler = eventHandler;
        m_scanManager = scanManager;
        m_oemConfig = oemConfig;
        m_statistics = (statistics == null) ? ScanStatistics.defaultScanStatistics(true) : statistics;
        m_scanDirectory = scanDirectory;
    }

    /**
     * @return the handler that records the scan's events in the database.
     */
    public ScanEventDatabaseHandler getEventHandler()
    {
        return m_eventHandler;
    }

    /**
     * @return the scan manager that imports the scan.
     */
    public ScanManager getScanManager()
    {
        return m_scanManager;
    }

    /**
     * @return the directory of the scan's results.
     */
    public File getScanDirectory()
    {
        return m_scanDirectory;
    }

    /**
     * @return the statistics of the scan.
     */
    public ScanStatistics getScanStatistics()
    {
        return m_statistics;
    }

    /**
     * Ends the scan with the status and the reason.
     */
    synchronized void finish(byte status, String reason)
    {
        m_status = status;
        m_finishReason = reason;
        m_finishTime = System.currentTimeMillis();
        m_statistics.setStatus(status);
        m_statistics.setRunning(false);
        m_statistics.setFinishTime(m_finishTime);
    }

    @Override
    public int getVulnerabilityCount(int severityFilter, boolean includeValidated, boolean includePotential, boolean includeInvalidated)
    {
        return m_statistics.getVulnerabilityCount(severityFilter, includeValidated, includePotential, includeInvalidated);
    }

    @Override
    public int getVulnerabilityCount(int severityFilter)
    {
        return m_statistics.getVulnerabilityCount(severityFilter, true, true, false);
    }

    @Override
    public synchronized String getFinishReason()
    {
        return m_finishReason;
    }

    @Override
    public synchronized long getFinishTime()
    {
        return m_finishTime;
    }

    @Override
    public long getStartTime()
    {
        return m_statistics.startTime() > 0 ? m_statistics.startTime() : m_startTime;
    }

    @Override
    public synchronized byte getStatus()
    {
        return m_status;
    }

    @Override
    public String getScanName()
    {
        return m_config.getName();
    }

    @Override
    public OEMConfig getOEMConfig()
    {
        return m_oemConfig;
    }

    @Override
    public ScannableScanConfig getConfig()
    {
        return m_config;
    }

    /**
     * @return the licensed options of the scan: none, as an offline scan only imports its results.
     */
    @Override
    public List<LicensedOption> getLicensedOptions()
    {
        return Collections.emptyList();
    }

    @Override
    public ScanConfig getScanConfig()
    {
        return m_config.getScanConfig();
    }

    @Override
    public ScanID getScanID()
    {
        return m_scanID;
    }

    /**
     * @return the directory of the scan's temporary files, in the directory of its results.
     */
    @Override
    public File getScanTempDir()
    {
        return new File(m_scanDirectory, "tmp");
    }

    @Override
    public SiloID getSiloID()
    {
        return m_config.getSiloID();
    }
}
