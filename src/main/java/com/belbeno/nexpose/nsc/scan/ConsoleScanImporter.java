/*
 * Starts and tracks scan-import tasks, answering both scan-director and scan-data queries for
 * them. A launch picks a task factory from the scan config, runs the factory's setup synchronously
 * as an admin task in the config's silo, then submits the returned task to a cached thread pool
 * and records it by silo scan ID. Running tasks call back in: fireScanStarted stores their
 * context, while the fail, pause and complete callbacks notify the single scan hook and drop the
 * scan from both maps. Stop and pause requests go to the recorded task, and shutdown pauses every
 * task before waiting for the pool.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.engine.IEngineInfo;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;
import com.belbeno.nexpose.nsc.scan.activesync.ActiveSyncConsoleScanTaskFactory;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.IScanDataService;
import com.belbeno.nexpose.scan.IScanDirector;
import com.belbeno.nexpose.scan.IScanHook;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.multiengine.ExecutiveScanConfig;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Consists of two components: a ScanDirector and a data service
 *
 */
public class ConsoleScanImporter implements IScanDirector, IScanDataService 
{
	private ScanRepository m_scanRepository;
	private ActiveSyncConsoleScanTaskFactory m_activeSyncConsoleScanTaskFactory;
	private IScanHook m_scanHook;
	/**
	 * Contexts of scans whose task has called fireScanStarted; concurrent because pool threads add
	 * and remove entries while caller threads read.
	 */
	private Map<ScanID, IConsoleScanImportContext> m_scans = new ConcurrentHashMap<ScanID, IConsoleScanImportContext>();
	private ExecutorService m_executorService = Executors.newCachedThreadPool();
	/**
	 * Tasks keyed by silo scan ID, filled at launch; stopScan, pauseScan and shutdown reach
	 * running scans only through this map.
	 */
	private Map<SiloScanID, IConsoleScanTask> m_scanTasks = new ConcurrentHashMap<SiloScanID, IConsoleScanTask>();
	private static final Logger LOGGER = LoggerFactory.getLogger(ConsoleScanImporter.class);
	/**
	 * Milliseconds shutdown waits for the pool: 180000 ms is three minutes.
	 */
	private static final long THREAD_POOL_TERMINATION_TIMEOUT = 180000L;
	/**
	 * Loaded from the bundle named after the MobileDeviceUtil class; supplies the message passed
	 * to each task paused by shutdown.
	 */
	private static final ResourceBundle ms_resourceBundle = ResourceBundle.getBundle(MobileDeviceUtil.class.getName());

	/**
	 * @param activeSyncConsoleScanTaskFactory the active sync factory that we will use
	 */
	public void setActiveSyncConsoleScanTaskFactory(ActiveSyncConsoleScanTaskFactory activeSyncConsoleScanTaskFactory)
	{
		m_activeSyncConsoleScanTaskFactory = activeSyncConsoleScanTaskFactory;
	}

	/**
	 * @param scanRepo the scan repository that we will use for scan data persistence
	 */
	public void setScanRepository(ScanRepository scanRepo)
	{
		m_scanRepository = scanRepo;
	}


	/**
	 * @see IScanDirector#addScanHook(IScanHook)
	 */
	@Override
	public void addScanHook(IScanHook hook) throws IOException
	{
		// Only one hook is held, so a later call replaces the earlier one. The fire callbacks
		// invoke it, so a hook has to be set before any scan fails, pauses or completes.
		m_scanHook = hook;
	}

	public void removeScanHook(IScanHook hook) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IScanDirector#getScanStatistics(SiloScanID)
	 */
	@Override
	public ScanStatistics getScanStatistics(SiloScanID scanId) throws IOException
	{
		// Covers only scans registered by fireScanStarted; returns null both before a task reports
		// its start and after it has finished.
		IConsoleScanImportContext ctx = m_scans.get(scanId);
		
		if(ctx == null)
		{
			return null;
		}
		else
		{
			return ctx.getScanStatistics();
		}
	}

	/**
	 * @see IScanDirector#getIngestor(ScanID)
	 */
	@Override
	public MonitorableAssetAssessmentIngestor getIngestor(ScanID scanId) throws IOException
	{
		IConsoleScanImportContext ctx = m_scans.get(scanId);

		if(ctx == null)
		{
			return null;
		}

		else
		{
			return ctx.getMonitorableAssetIngestor();
		}
	}

	/**
	 * @see IScanDirector#doesActiveScanExist(ExecutiveScanConfig)
	 */
	@Override
	public boolean doesActiveScanExist(ExecutiveScanConfig config)
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IScanDirector#getScanEngineName()
	 */
	@Override
	public String getScanEngineName()
	{
		return ConsoleScanImporter.class.getSimpleName();
	}

	/**
	 * This director reports no scan engines of its own.
	 */
	public int getScanEngineCount() throws IOException
	{
		return 0;
	}

	public IScanManager getScanManager(String name) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IScanDirector#getActiveScanIDs()
	 */
	@Override
	public Set<ScanID> getActiveScanIDs()
	{
		// Copies the keys so the caller gets a snapshot that later starts and finishes do not
		// change.
		return new HashSet<ScanID>(m_scans.keySet());
	}

	public boolean isScanIntegrating(ScanID scanId)
	{
		return false;
	}

	public ScanStatistics getScanStatistics(final ScanID scanId) throws IOException
	{
		if(!m_scans.containsKey(scanId))
		{
			// A scan no longer, or not yet, held in memory is answered from the repository's
			// stored statistics.
			return m_scanRepository.getScanStatistics(scanId);
		}
		else
		{
			return m_scans.get(scanId).getScanStatistics();
		}		
	}

	/**
	 * The engine pool, like the OEM config in the overload below, is ignored; a null scan ID is
	 * passed on to the factory for a new scan.
	 */
	public INexposeScanContext startNewScan(ScannableScanConfig cfg, String enginePool) throws IOException, ScanCreationException
	{
		return launchScanTask(cfg);
	}

	public INexposeScanContext startNewScan(ScannableScanConfig cfg, String enginePool, OEMConfig oemConfig) throws IOException, ScanCreationException
	{
		return launchScanTask(cfg);
	}

	public boolean isDistributedScan(ScanID scanId) throws IOException
	{
		return false; // this class doesn't support distributed scans so always returns false
	}

	@Override
	public void stopScan(final ScanID id, String reason, boolean forceStop) throws IOException, ScanCreationException
	{
		// The task map is keyed by SiloScanID, so any other ID type is refused before the lookup.
		if( !(id instanceof SiloScanID) )
		{
			throw new IllegalArgumentException("scanID must be a SiloScanID");
		}
		
		IConsoleScanTask scanTask = m_scanTasks.get(id);
		if(scanTask == null)
		{
			throw new ScanCreationException("Scan ID " + id + " has no valid scan task, cannot stop the scan.");
		}
		// The task decides whether it can still be stopped; when it cannot, the request is refused
		// rather than forwarded.
		if(!scanTask.canStop())
		{
			throw new ScanCreationException("Scan ID " + id + " is integrating, cannot stop the scan.");
		}

		LOGGER.info("Stopping scan for ScanID: {}", id.getID());
		scanTask.stopScan(reason);
	}

	@Override
	public void pauseScan(final ScanID id, final String reason) throws IOException, ScanCreationException 
	{
		if( !(id instanceof SiloScanID) )
		{
			throw new IllegalArgumentException("scanID must be a SiloScanID");
		}

		IConsoleScanTask scanTask = m_scanTasks.get(id);
		if(scanTask == null)
		{
			throw new ScanCreationException("Scan ID " + id + " has no valid scan task, cannot pause the scan.");
		}
		if(!scanTask.canStop())
		{
			throw new ScanCreationException("Scan ID " + id + " is integrating, cannot pause the scan.");
		}

		LOGGER.info("Pausing scan for ScanID: {}", id.getID());
		scanTask.pauseScan(reason);

	}
	
	public INexposeScanContext resumeScan(ScannableScanConfig cfg, String enginePool, OEMConfig oemConfig, ScanID scanID) throws IOException, ScanCreationException
	{
		if( !(scanID instanceof SiloScanID) )
		{
			throw new IllegalArgumentException("scanID must be a SiloScanID");
		}

		LOGGER.info("Resuming Scan {}", scanID.getID());

		// Resuming is a normal launch that hands the existing scan ID to the factory.
		return launchScanTask(cfg, scanID);
	}

	/**
	 * @see IScanDirector#deleteScan(ScanID)
	 */
	@Override
	public void deleteScan(ScanID scanId) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @see IScanDirector#launchScan(ScannableScanConfig, String, OEMConfig, ScanID, List)
	 */
	@Override
	public INexposeScanContext launchScan(ScannableScanConfig cfg, String enginePool, OEMConfig oemConfig, ScanID scanID, List<LicensedOption> unapprovedUnits) throws IOException, ScanCreationException
	{
		return launchScanTask(cfg, scanID);
	}

	/**
	 * @see IScanDirector#getScanContentDir(ScanID)
	 */
	@Override
	public File getScanContentDir(ScanID scanId) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IScanDirector#getPortscansZip(ScanID)
	 */
	@Override
	public File getPortscansZip(ScanID scanId) throws IOException
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * @see IScanDirector#getScanLog(ScanID)
	 */
	@Override
	public File getScanLog(ScanID scanId) throws IOException
	{
		return null; // this method is not used in this class.
	}

	/**
	 * @see IScanDirector#getEngineInfo()
	 */
	@Override
	public IEngineInfo getEngineInfo()
	{
		return null; // this method is not used in this class.
	}

	/**
	 * Called back by the task, which receives this importer from the factory; until then the scan
	 * is in the task map but not in the context map.
	 */
	public void fireScanStarted(SiloScanID scanID, IConsoleScanImportContext ctx)
	{
		m_scans.put(scanID, ctx);
	}

	public void fireScanFail(SiloScanID scanID, ISiloScanContext ctx)
	{
		// After both removals, stopScan and pauseScan throw ScanCreationException for this ID and
		// the ScanID statistics lookup falls back to the repository.
		m_scanHook.scanFailed(ctx, "");
		m_scans.remove(scanID);
		m_scanTasks.remove(scanID);
	}

	public void fireScanPause(SiloScanID scanID, ISiloScanContext ctx)
	{
		m_scanHook.scanPaused(ctx, "");
		m_scans.remove(scanID);
		m_scanTasks.remove(scanID);
	}

	public void fireScanComplete(SiloScanID scanID, ISiloScanContext ctx)
	{
		m_scanHook.scanCompleted(ctx);
		m_scans.remove(scanID);
		m_scanTasks.remove(scanID);
	}
	
	private ISiloScanContext launchScanTask(ScannableScanConfig cfg) throws ScanCreationException
	{
		return launchScanTask(cfg, null);
	}
	
	public void shutdown()
	{
		// Pausing a task may trigger fireScanPause, which removes entries mid-loop; the concurrent
		// map's iterator tolerates that.
		for (IConsoleScanTask task: m_scanTasks.values())
		{
			task.pauseScan(ms_resourceBundle.getString("scanPausedByShutdown"));
		}
		
		// shutdown refuses new submissions but lets submitted tasks keep running.
		m_executorService.shutdown();
		
		try
		{
			// Waits up to the timeout for running tasks to end; on timeout it only logs, and the
			// threads are left running.
			if (!m_executorService.awaitTermination(THREAD_POOL_TERMINATION_TIMEOUT, TimeUnit.MILLISECONDS))
			{
				LoggerConstants.DEFAULT_LOGGER.error("ConsoleScanImporter thread pool still running.");
			}
		}
		catch (InterruptedException e)
		{
			// On interruption the wait ends early and only a log entry records it.
			LoggerConstants.DEFAULT_LOGGER.error("ConsoleScanImporter thread pool did not terminate.", e);
		}
	}

	@SuppressWarnings("unchecked")
	private ISiloScanContext launchScanTask(final ScannableScanConfig cfg, final ScanID scanID) throws ScanCreationException
	{
		try
		{
			// Chosen before any work starts, from the discovery type in the config.
			final IConsoleScanTaskFactory taskFactory = getFactory(cfg);

			// Wrapping the factory call in a Callable lets it run inside an admin task bound to
			// the config's silo.
			Callable<Pair<ISiloScanContext, IConsoleScanTask>> setupCallable = new Callable<Pair<ISiloScanContext, IConsoleScanTask>>()
			{
				@Override
				public Pair<ISiloScanContext, IConsoleScanTask> call() throws Exception
				{
					return taskFactory.createConsoleScanTask(cfg, ConsoleScanImporter.this, scanID);
				}				
	
			};
	
			AdminSiloTask adminSiloTask = new AdminSiloTask(cfg.getName() + "-scan-import-task-setup", cfg.getSiloID(), setupCallable);
			Pair<ISiloScanContext, IConsoleScanTask> pair;
			try
			{
				// Blocks until the factory returns the context and task pair; any Throwable from
				// setup becomes a ScanCreationException naming the config ID.
				pair = (Pair<ISiloScanContext, IConsoleScanTask>) adminSiloTask.runSynchronously();
			}
			catch(Throwable t)
			{
				throw new ScanCreationException("Failed to setup scan import task for scan config: " + cfg.getID(), t);
			}

			// The task itself is wrapped in a second admin task for the same silo and runs
			// asynchronously on the cached pool, which adds a thread whenever none is idle.
			AdminSiloTask task = new AdminSiloTask(cfg.getName() + "-scan-import-task", cfg.getSiloID(), pair.getB());
			m_executorService.submit(task);
	
			// The cast relies on the factory building its context with a SiloScanID, the key type
			// stopScan and pauseScan look up.
			SiloScanID siloScanID = (SiloScanID) pair.getA().getScanID();
			m_scanTasks.put(siloScanID, pair.getB());
			
			return pair.getA();
		}
		catch(Exception e)
		{
			// Anything thrown above, including the setup ScanCreationException, is wrapped again
			// under this message.
			throw new ScanCreationException("Failed to create active sync assets.", e);// this scan is failed.
		}
	}

	private IConsoleScanTaskFactory getFactory(ScannableScanConfig cfg)
	{
		// Only configs whose discovery type reports itself as mobile map to the active-sync
		// factory; a null config or discovery config, or any other type, yields null.
		if(cfg != null && cfg.getDiscoveryConfig() != null && cfg.getDiscoveryConfig().getType().isMobile())
		{
			return m_activeSyncConsoleScanTaskFactory;
		}

		return null; // no factory defined for this config.
	}
}
