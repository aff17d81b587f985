package com.belbeno.nexpose.nsc.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.jess.scan.ScanEventAdapter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

import java.io.File;
import java.util.List;

/**
 * The scan context which details scan settings, statistics etc
 *
 */
public class ConsoleScanImportScanContext implements IConsoleScanImportContext
{
	private MonitorableAssetAssessmentIngestor m_monitorableAssetIngestor;
	private IConsoleScanImporterStatistics m_statistics;
	private ScannableScanConfig m_cfg;
	private SiloID m_siloID;
	private ScanID m_scanID;
	private File m_scanTempDir;
	private byte m_status;
	/**
	 * Both times stay -1 until set. Start is set in the constructor, so only the finish time can
	 * still be -1 later.
	 */
	private long m_startTime = -1;
	private long m_finishTime = -1;

	/**
	 * 
	 * @param cfg the scan configuration
	 * @param scanID the scan Id
	 * @param statistics the scan statistics
	 */
	public ConsoleScanImportScanContext(ScannableScanConfig cfg, ScanID scanID, IConsoleScanImporterStatistics statistics, MonitorableAssetAssessmentIngestor monitorableAssetIngestor, File scanTempDir)
	{
		m_cfg = cfg;
		// The silo ID is captured once from cfg, so cfg must not be null.
		m_siloID = cfg.getSiloID();
		m_scanID = scanID;
		// Every context starts in status 1.
		m_status = 1;
		m_startTime = System.currentTimeMillis();
		m_statistics = statistics;
		m_monitorableAssetIngestor = monitorableAssetIngestor;
		m_scanTempDir = scanTempDir;
	}

	/**
	 * Set the scan status to this value
	 * 
	 * @param status the status
	 */
	public void setStatus(byte status)
	{
		// Any status other than 0, 1 or 6 stamps the finish time, and a later such call overwrites
		// it.
		if( status != 1 && status != 6 && status != 0)
		{
			m_finishTime = System.currentTimeMillis();
		}

		m_status = status;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getSiloID()
	 */
	@Override
	public SiloID getSiloID()
	{
		return m_siloID;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getScanID()
	 */
	@Override
	public ScanID getScanID()
	{
		return m_scanID;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getScanName()
	 */
	@Override
	public String getScanName()
	{
		return m_cfg.getName();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getConfig()
	 */
	@Override
	public ScannableScanConfig getConfig()
	{
		return m_cfg;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getScanConfig()
	 */
	@Override
	public ScanConfig getScanConfig()
	{
		return m_cfg.getScanConfig();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getScanTempDir()
	 */
	@Override
	public File getScanTempDir()
	{
		return m_scanTempDir;
	}
	
	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getOEMConfig()
	 */
	@Override
	public OEMConfig getOEMConfig()
	{
		// null is ok
		return null;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getStatus()
	 */
	@Override
	public byte getStatus()
	{
		return m_status;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getStartTime()
	 */
	@Override
	public long getStartTime()
	{
		return m_startTime;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getFinishTime()
	 */
	@Override
	public long getFinishTime()
	{
		return m_finishTime;
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getFinishReason()
	 */
	@Override
	public String getFinishReason()
	{
		return null;// this method is not used in this class.
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getVulnerabilityCount(int)
	 */
	@Override
	public int getVulnerabilityCount(int riskScoreLevel)
	{
		return -1; // this method is not used in this class.
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getVulnerabilityCount(int, boolean, boolean, boolean)
	 */
	@Override
	public int getVulnerabilityCount(int riskScoreLevel, boolean includeExploits, boolean includeMalwareKits, boolean includePatches)
	{
		return -1; // this method is not used in this class.
	}

	public ScanEventAdapter getScanEventAdapter()
	{
		return null; // this method is not used in this class.
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getLicensedOptions()
	 */
	@Override
	public List<LicensedOption> getLicensedOptions()
	{
		// Always throws; callers must not rely on this method.
		throw new UnsupportedOperationException("This method is not used in this class: " + ConsoleScanImportScanContext.class.getCanonicalName());
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getScanStatistics()
	 */
	@Override
	public ScanStatistics getScanStatistics()
	{
		// Statistics are fetched from the statistics object on each call.
		return m_statistics.getScanStatistics();
	}

	/* (non-Javadoc)
	 * @see com.belbeno.nexpose.nsc.scan.IConsoleScanImportContext#getMonitorableAssetIngestor()
	 */
	@Override
	public MonitorableAssetAssessmentIngestor getMonitorableAssetIngestor()
	{
		return m_monitorableAssetIngestor;
	}
}
