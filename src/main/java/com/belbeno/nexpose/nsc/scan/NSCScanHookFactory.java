/*
 * Singleton that holds the shared list of silo scan hooks and supplies lifecycle hook classes for
 * local, offline, scan-pool, remote and integrate-only scans. Each hook class first turns the
 * incoming context into a silo context. On completion, stop, pause or failure it then runs its own
 * importResults followed by console integration, inside one synchronous admin task for the scan's
 * silo, and only afterwards forwards the event to each shared hook in list order. If that
 * import-and-integrate step fails, the shared hooks are not told. The subclasses differ in the
 * importer they build and in whether an import failure is swallowed or rethrown, while scan start
 * only forwards to the shared hooks.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.CustomScanDataHook;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSEScanContext;
import com.belbeno.nexpose.nsc.NSEScanManager;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.scan.consolidation.IScanConsolidationManager;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.IScanHook;
import com.belbeno.nexpose.scan.ISiloScanContext;
import com.belbeno.nexpose.scan.ISiloScanHook;
import com.belbeno.nexpose.scan.OfflineScanContext;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanIntegrationException;
import com.belbeno.nexpose.scan.ScanManager;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.nexpose.vuln.VulnerabilityValidationScanHook;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Creates hooks based on the type of scan triggered.
 * 
 */
public enum NSCScanHookFactory
{
    /**
     * The only instance. Its constructor runs during enum class initialization, so the bean
     * providers it calls must be ready the first time the enum is used.
     */
    INSTANCE;
    
    /**
     * Filled only by the constructor. The shared hooks are called in insertion order for each
     * event, and an exception from one of them ends the loop, so the hooks after it are not
     * called.
     */
    private List<ISiloScanHook> m_scanHooks = new ArrayList<>();
    
    /**
     * Returns the standard scan hooks used by all scans that are created using this factory.
     *
     * @return the list of standard scan hooks
     */
    public List<ISiloScanHook> getScanHooks()
    {
        // Callers get a read-only view and cannot add or remove shared hooks.
        return Collections.unmodifiableList(m_scanHooks);
    }
    
    /**
     * Five hooks are registered in a fixed order: report generation, asset group updates, custom
     * scan data, vulnerability validation, then asset manager correlation. Each event reaches them
     * in that order.
     */
    private NSCScanHookFactory()
    {
        m_scanHooks.add(NexsharedAvoidUsingMeBeanProvider.getReportGenerator());
        m_scanHooks.add(NexsharedAvoidUsingMeBeanProvider.getAssetGroupUpdateManager());
        m_scanHooks.add(new CustomScanDataHook(NSC.getScanManager()));
        m_scanHooks.add(new VulnerabilityValidationScanHook());
        m_scanHooks.add(NexsharedAvoidUsingMeBeanProvider.getAssetManagerCorrelationScanHook());
    }
    
    /**
     * This class provides implementations for standard scan hooks.
     */
    public abstract class NSCScanHooks implements IScanHook
    {
        /**
         * Set by each subclass constructor and left null in IntegrateOnlyScanHook, whose
         * importResults never uses it. These are non-static inner classes that read the enclosing
         * m_scanHooks, so instances are created through the singleton, as in INSTANCE.new
         * LocalScanHooks(scanManager).
         */
        protected BaseScanResultsImporter m_importer;
        
        @Override
        public void scanStarted(INexposeScanContext scanContext)
        {
            // A start event has no import or integration. An UnsupportedOperationException from
            // the context conversion is not caught here.
            ISiloScanContext siloScanContext = getSiloScanContext(scanContext);
            for(ISiloScanHook scanHook : m_scanHooks)
            {
                scanHook.scanStarted(siloScanContext);
            }
        }
        
        @Override
        public void scanCompleted(INexposeScanContext scanContext)
        {
            try
            {
                ISiloScanContext siloScanContext = getSiloScanContext(scanContext);
                // Import and integration must finish before any shared hook runs, so the hooks see
                // integrated results. A ScanIntegrationException jumps to the catch, and then no
                // shared hook gets the event.
                importResultsAndIntegrateScan(siloScanContext);
                for(ISiloScanHook scanHook : m_scanHooks)
                {
                    scanHook.scanCompleted(siloScanContext);
                }
            }
            catch(ScanIntegrationException e)
            {
                // The failure is logged and swallowed, so the caller of scanCompleted gets a
                // normal return.
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format(
                        "Scan results integration failed, not firing remaining scan hooks.", 
                        LogUtils.forScan(scanContext.getScanID())),
                        e);
            }
        }

        @Override
        public void scanStopped(INexposeScanContext scanContext, String finishReason)
        {
            try
            {
                ISiloScanContext siloScanContext = getSiloScanContext(scanContext);
                // Follows the same order as completion: integrate first, then pass the finish
                // reason unchanged to each shared hook.
                importResultsAndIntegrateScan(siloScanContext);
                for(ISiloScanHook scanHook : m_scanHooks)
                {
                    scanHook.scanStopped(siloScanContext, finishReason);
                }
            }
            catch(ScanIntegrationException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format(
                        "Scan results integration failed, not firing remaining scan hooks.", 
                        LogUtils.forScan(scanContext.getScanID())),
                        e);
            }
        }
        
        @Override
        public void scanPaused(INexposeScanContext scanContext, String finishReason)
        {
            try
            {
                ISiloScanContext siloScanContext = getSiloScanContext(scanContext);
                // A paused scan is imported and integrated in the same way as a stopped one before
                // the hooks hear of the pause.
                importResultsAndIntegrateScan(siloScanContext);
                for(ISiloScanHook scanHook : m_scanHooks)
                {
                    scanHook.scanPaused(siloScanContext, finishReason);
                }
            }
            catch(ScanIntegrationException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format(
                        "Scan results integration failed, not firing remaining scan hooks.", 
                        LogUtils.forScan(scanContext.getScanID())),
                        e);
            }
        }

        @Override
        public void scanFailed(INexposeScanContext scanContext, String finishReason)
        {
            try
            {
                ISiloScanContext siloScanContext = getSiloScanContext(scanContext);
                // A failed scan still has its partial results imported and integrated before the
                // shared hooks are told.
                importResultsAndIntegrateScan(siloScanContext);
                for(ISiloScanHook scanHook : m_scanHooks)
                {
                    scanHook.scanFailed(siloScanContext, finishReason);
                }
            }
            catch(ScanIntegrationException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format(
                        "Scan results integration failed, not firing remaining scan hooks.", 
                        LogUtils.forScan(scanContext.getScanID())),
                        e);
            }
        }

        /**
         * Import the results into the scan data folder.
         *
         * @param siloScanContext The context information for a scan that has just completed (or failed)
         * @throws ScanResultsImportException thrown if there is a problem importing scan results
         */
        public abstract void importResults(ISiloScanContext siloScanContext) throws ScanResultsImportException;
        
        private void importResultsAndIntegrateScan(final ISiloScanContext scanContext) throws ScanIntegrationException
        {
            // Imports and then integrates the results synchronously as an admin task for the scan's silo; integration
            // runs even when the import fails.
            try
            {
                SiloID siloID = scanContext.getSiloID();
                new AdminSiloTask("scan-integration", siloID, new Callable<Void>()
                    {
                        @Override
                        public Void call() throws ScanIntegrationException, ScanResultsImportException
                        {
                            try
                            {
                                importResults(scanContext);
                            }
                            finally
                            {
                                // Integration sits in finally, so it runs after a failed import
                                // too. If both steps throw, integrate's exception is the one that
                                // propagates and the import exception is lost.
                                integrate(scanContext);
                            }

                            return null;
                        }
                }).runSynchronously();
            }
            catch (Throwable t)
            {
                LoggerConstants.DEFAULT_LOGGER.error(LogUtils.format("Failed to integrate scan results.", 
                        LogUtils.forScan(scanContext.getScanID())), t);
                // Any Throwable from the task, including an import exception rethrown by a
                // subclass, is logged as an error and rethrown as ScanIntegrationException. The
                // lifecycle methods catch it and skip the shared hooks.
                throw new ScanIntegrationException(t);
            }
        }
        
        /**
         * Integrates the scan results into the console.
         *
         * @param scanContext the scan context of the scan to integrate
         * 
         * @throws ScanIntegrationException thrown if the scan fails to integrate
         */
        protected void integrate(INexposeScanContext scanContext) throws ScanIntegrationException
        {
            long integrateStartTime = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Starting scan results integration.",
                    LogUtils.forScan(scanContext.getScanID())));
            // Passes the scan's ID and its current status from the context to the scan service.
            // Subclasses may override this to add work first, as OfflineScanHooks does.
            NSCAvoidUsingMeBeanProvider.getScanService().integrate(scanContext.getScanID(), scanContext.getStatus());
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed scan results integration.",
                    LogUtils.forScan(scanContext.getScanID()), LogUtils.withTime(integrateStartTime)));   
        }
        
        private ISiloScanContext getSiloScanContext(INexposeScanContext nexposeScanContext)
        {
            // A context that already carries a silo is returned as it is, with no wrapper.
            if(nexposeScanContext instanceof ISiloScanContext)
            {
                return (ISiloScanContext)nexposeScanContext;   
            }
           
            SiloID siloID = nexposeScanContext.getConfig().getSiloID();
            // the context has no silo information of its own, so it is wrapped using the silo ID from the scan
            // configuration.
            if(siloID == null)
            {
                // The lifecycle methods catch only ScanIntegrationException, so this exception
                // reaches their caller.
                throw new UnsupportedOperationException("The context does not contain any silo information");    
            }
            
            return new SiloScanContextWrapper(nexposeScanContext, siloID);
        }
        
        /**
         * Read-only adapter in which every method delegates to the wrapped context except
         * getSiloID, which returns the silo ID taken from the configuration when the wrapper was
         * built.
         */
        private class SiloScanContextWrapper implements ISiloScanContext
        {
            private INexposeScanContext m_scanContext;
            private SiloID m_siloID;
            
            public SiloScanContextWrapper(INexposeScanContext scanContext, SiloID siloID)
            {
                m_scanContext = scanContext;
                m_siloID = siloID;
            }

            @Override
            public ScanID getScanID()
            {
                return m_scanContext.getScanID();
            }
            
            @Override
            public String getScanName()
            {
                return m_scanContext.getScanName();
            }
            
            @Override
            public ScannableScanConfig getConfig()
            {
                return m_scanContext.getConfig();
            }

            @Override
            public ScanConfig getScanConfig()
            {
                return m_scanContext.getScanConfig();
            }

            @Override
            public File getScanTempDir()
            {
                return m_scanContext.getScanTempDir();
            }

            @Override
            public OEMConfig getOEMConfig()
            {
                return m_scanContext.getOEMConfig();
            }

            @Override
            public byte getStatus()
            {
                return m_scanContext.getStatus();
            }

            @Override
            public long getStartTime()
            {
                return m_scanContext.getStartTime();
            }

            @Override
            public long getFinishTime()
            {
                return m_scanContext.getFinishTime();
            }

            @Override
            public String getFinishReason()
            {
                return m_scanContext.getFinishReason();
            }

            @Override
            public int getVulnerabilityCount(int scanCounterType)
            {
                return m_scanContext.getVulnerabilityCount(scanCounterType);
            }

            @Override
            public int getVulnerabilityCount(int scanCounterType, boolean countCached, boolean countExploited, boolean countProofAsScreenshot)
            {
                return m_scanContext.getVulnerabilityCount(scanCounterType, countCached, countExploited, countProofAsScreenshot);
            }

            @Override
            public List<LicensedOption> getLicensedOptions()
            {
                return m_scanContext.getLicensedOptions();
            }

            @Override
            public SiloID getSiloID()
            {
                // Fixed at construction and not re-read from the configuration afterwards.
                return m_siloID;
            }
        }
    }
    
    /**
     * Scan hooks for local scans.
     * 
     */
    public class LocalScanHooks extends NSCScanHooks
    {
        public LocalScanHooks(ScanManager scanManager)
        {
            // Local scans import through LocalScanResultsImporter, built on the given ScanManager,
            // whose constructor rejects null.
            m_importer = new LocalScanResultsImporter(scanManager);
        }
        
        @Override
        public void importResults(ISiloScanContext scanContext) throws ScanResultsImportException
        {
            ScanID scanID = scanContext.getScanID();
            try
            {
                long importStartTime = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Starting scan results import.",
                        LogUtils.forScan(scanID)));
                m_importer.importResults(scanContext);
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed scan results import.",
                        LogUtils.forScan(scanID), LogUtils.withTime(importStartTime)));

            }
            catch (ScanResultsImportException e)
            {
                // The failure is logged and swallowed, so integration and the shared hooks still
                // run for a local scan whose import failed.
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Failed to import scan results", LogUtils.forScan(scanID)), e);
            }
        }
    }
    
    /**
     * Local Offline scan hooks.
     * 
     */
    public class OfflineScanHooks extends LocalScanHooks
    {
        /**
         * Required, since the constructor rejects null; it is used only by integrate.
         */
        private final ScanRepository m_scanRepository;
        
        /**
         * Creates the offline scan hooks using the provided scan manager and scan repository.
         *
         * @param scanManager the scan manager use to manage the offline files
         * @param scanRepository the scan repository
         */
        public OfflineScanHooks(ScanManager scanManager, ScanRepository scanRepository)
        {
            super(scanManager);
            
            m_scanRepository = Objects.requireNonNull(scanRepository, "The scan repository cannot be null.");
        }
        
        @Override
        public void scanStarted(INexposeScanContext scanContext)
        {
            // Each lifecycle method here does nothing for a context that is not an
            // OfflineScanContext, so these hooks act only on offline scans.
            if(scanContext instanceof OfflineScanContext)
            {
                super.scanStarted(scanContext);
            }
        }
        
        @Override
        public void scanCompleted(INexposeScanContext scanContext)
        {
            if(scanContext instanceof OfflineScanContext)
            {
                super.scanCompleted(scanContext);
            }
        }
        
        @Override
        public void scanStopped(INexposeScanContext scanContext, String finishReason)
        {
            if(scanContext instanceof OfflineScanContext)
            {
                super.scanStopped(scanContext, finishReason);
            }
        }
        
        @Override
        public void scanPaused(INexposeScanContext scanContext, String finishReason)
        {
            if(scanContext instanceof OfflineScanContext)
            {
                super.scanPaused(scanContext, finishReason);
            }
        }
        
        @Override
        public void scanFailed(INexposeScanContext scanContext, String finishReason)
        {
            if(scanContext instanceof OfflineScanContext)
            {
                super.scanFailed(scanContext, finishReason);
            }
        }
        
        @Override
        public void importResults(ISiloScanContext scanContext) throws ScanResultsImportException
        {
            // Repeats the offline check, so a direct call with any other context also does
            // nothing.
            if(scanContext instanceof OfflineScanContext)
            {
                super.importResults(scanContext);
            }
        }
        
        @Override
        protected void integrate(INexposeScanContext scanContext) throws ScanIntegrationException
        {
            if(scanContext instanceof OfflineScanContext)
            {
                // The offline multi-engine sub-scan results are updated before console
                // integration; for a context that is not offline, neither step runs.
                m_scanRepository.updateOfflinePausedMultiEngineSubScanResults(scanContext);
                super.integrate(scanContext);
            }
        }
    }
    
    /**
     * Scan hooks for scans using a console scan pool.
     * 
     */
    public class ScanPoolScanHooks extends NSCScanHooks
    {
        public ScanPoolScanHooks(IScanConsolidationManager scanConsolidationManager)
        {
            // Scan-pool scans import through ScanPoolScanResultsImporter, using the given
            // consolidation manager.
            m_importer = new ScanPoolScanResultsImporter(scanConsolidationManager);
        }
        
        @Override
        public void importResults(ISiloScanContext scanContext) throws ScanResultsImportException
        {
            ScanID scanID = scanContext.getScanID();
            try
            {
                long importStartTime = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Starting scan results import.",
                        LogUtils.forScan(scanID)));
                m_importer.importResults(scanContext);
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed scan results import.",
                        LogUtils.forScan(scanID), LogUtils.withTime(importStartTime)));

            }
            catch (ScanResultsImportException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Failed to import scan results", LogUtils.forScan(scanContext.getScanID())), e);
                // Rethrowing makes the admin task fail. Integration still runs in the finally
                // block, then the error becomes a ScanIntegrationException and the shared hooks
                // are skipped.
                throw e;
            }
        }
    }
    
    /**
     * Hooks dedicated to remote scans.
     * 
     */
    public class RemoteScanHooks extends NSCScanHooks
    {
        private NSEScanManager m_nseScanManager;
        
        /**
         * Creates these scan hooks using the provided scan manager.
         *
         * @param manager the NSE scan manager
         */
        public RemoteScanHooks(NSEScanManager manager)
        {
            // The same NSE scan manager feeds the importer and is also kept for recovery after a
            // failed import.
            m_importer = new RemoteScanResultsImporter(manager);
            m_nseScanManager = manager;
        }
        
        @Override
        public void importResults(ISiloScanContext scanContext) throws ScanResultsImportException
        {
            ScanID scanID = scanContext.getScanID();
            try
            {
                long importStartTime = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Starting scan results import.",
                        LogUtils.forScan(scanID)));
                m_importer.importResults(scanContext);
                LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Completed scan results import.",
                        LogUtils.forScan(scanID), LogUtils.withTime(importStartTime)));

            }
            catch (ScanResultsImportException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Failed to import scan results", LogUtils.forScan(scanContext.getScanID())), e);
                // After a failed import, the scan status thread is restarted for this scan before
                // the exception is rethrown. As with scan-pool hooks, integration still runs and
                // the shared hooks are skipped.
                m_nseScanManager.restartScanStatusThread((NSEScanContext) scanContext);
                throw e;
            }
        }
    }
    
    /**
     * Integrates the scan results, but does not import them.
     * 
     */
    public class IntegrateOnlyScanHook extends NSCScanHooks
    {
        /**
         * Nothing is imported, so each lifecycle event only integrates the scan and then fires the
         * shared hooks.
         */
        @Override
        public void importResults(ISiloScanContext scanContext) throws ScanResultsImportException
        {
            // Do Nothing
        }
    }
}
