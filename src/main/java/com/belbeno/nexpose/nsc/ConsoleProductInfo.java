/*
 * Supplies the console's product information: serial number and name from NSCConfig, the OEM
 * product name from OEMConfig, update IDs and dates through the inherited descriptor retriever and
 * version utility, and a list of attached engine details. The NSE manager and both configs are
 * injected by setters after construction, and each setter rejects null. Until setNSEManager is
 * called, the engine list is empty. The config-backed getters catch every exception, including the
 * NullPointerException raised when a config is unset, and log it before returning null.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.engine.EngineStatistics;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.util.IConsoleProductInfo;
import com.belbeno.nexpose.util.IEngineProductInfo;
import com.belbeno.nexpose.util.ProductInfo;
import com.belbeno.nexpose.util.UpdateType;
import com.belbeno.nexpose.util.VersionInfoUtil;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ConsoleProductInfo extends ProductInfo implements IConsoleProductInfo
{
    private OEMConfig m_oemCfg;
    private NSCConfig m_nscCfg;
    private NSEManager m_nseMgr;

    public ConsoleProductInfo(File productVersionFile, ResourceBundle productOEMConfig, Properties productUpdateCfg, VersionInfoUtil versionInfoUtil)
    {
        super(productVersionFile, productOEMConfig, productUpdateCfg, versionInfoUtil);
    }

    /**
     * Builds the list with the local engine first, then fans out one task per NSE scan manager on
     * a short-lived thread pool. Results are gathered in completion order, not registration order.
     * A failure anywhere after the local engine is added is logged and the partial list is
     * returned, so callers always receive a non-null list.
     */
    @Override
    public List<IEngineProductInfo> getAttachedProductInfo(boolean localOnly)
    {
        // Scan manager should be initialized before this method is called
        if (m_nseMgr == null)
            return Collections.emptyList();

        // Starts fresh on each call, because the engine statistics are recollected every time
        // rather than cached.
        List<IEngineProductInfo> attachedProdInfo = new ArrayList<>();

        // Add local engine information
        attachedProdInfo.add(m_nseMgr.getLocalScanEngine());

        // Only get local engine information
        if (localOnly)
            return attachedProdInfo;

        // Get all remote engine information
        LoggerConstants.DEFAULT_LOGGER.info("Acquiring remote engine data.");
        NSEManager nseMgr = m_nseMgr;
        try
        {
            // The thread count is capped at the number of scan managers. For example, 25 managers
            // with the property unset gives min(25, 10) = 10 threads. With zero managers,
            // newFixedThreadPool(0) throws IllegalArgumentException, and a non-numeric property
            // throws NumberFormatException. Either way the catch below returns only the local
            // engine.
            Collection<IScanManager> scanManagers = nseMgr.getScanManagers().values();
            ExecutorService executor = Executors.newFixedThreadPool(Math.min(scanManagers.size(),
                    Integer.valueOf(System.getProperty("engine.update.thread.size", "10"))));

            CompletionService<EngineStatistics> cs = new ExecutorCompletionService<EngineStatistics>(executor);
            int taskCount = 0;
            for (IScanManager scanMgr : scanManagers)
            {
                // Only NSEScanManager instances get a task. taskCount counts actual submissions so
                // that the collection loop waits for exactly that many results and no more.
                if (!(scanMgr instanceof NSEScanManager))
                    continue;
                taskCount++;
                cs.submit(() -> {
                    NSEScanManager engineScanMgr = (NSEScanManager)scanMgr;
                    String ipAddr = engineScanMgr.getConnectionEndpoint().getNetworkNode().getAddress().toString();
                    String definedName = engineScanMgr.getScanEngineName();

                    // An engine with no statistics yields null, which the collection loop skips
                    // rather than adding.
                    EngineStatistics engineStats = m_nseMgr.getScanEngineStatistics(engineScanMgr.getEngineID());
                    if (engineStats == null)
                        return null;
                    engineStats.setDefinedName(definedName);

                    try
                    {
                        // A reverse lookup runs per engine inside its own task, so slow DNS delays
                        // only that result. The address is stored as the IP text followed by the
                        // canonical host name in parentheses, or by "(Unknown)" when the lookup
                        // fails.
                        String hostName = InetAddress.getByName(ipAddr).getCanonicalHostName();
                        engineStats.setNetAddress(ipAddr + " (" + hostName + ")");
                    }
                    catch (UnknownHostException e)
                    {
                        engineStats.setNetAddress(ipAddr + " (Unknown)");
                    }
                    engineStats.setStatus(ScanEngine.getStatusString(engineScanMgr.getScanEngineStatus(false)));
                    return engineStats;
                });
            }
            // Shutting down after all submissions lets the queued tasks finish while refusing new
            // ones, so the pool's threads end once the work is done.
            executor.shutdown();

            for (int i = 0; i < taskCount; i++)
            {
                // take blocks until the next task finishes, whichever engine it belongs to.
                Future<EngineStatistics> result = cs.take();
                // If a task threw, get raises ExecutionException. The outer catch then ends
                // collection, and results not yet taken are dropped from the returned list.
                EngineStatistics engStat = result.get();
                if (engStat != null)
                    attachedProdInfo.add(engStat);
            }
        }
        catch (Exception e)
        {
            // Logs only the localized message, so the stack trace of the failure is not recorded.
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load attached product information: {}", e.getLocalizedMessage());
        }
        return attachedProdInfo;
    }

    @Override
    public String getProductSerialNumber()
    {
        try
        {
            return m_nscCfg.getSerialNumber();
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load serial number: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String getDistinguishedName()
    {
        try
        {
            return m_nscCfg.getName();
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load distinguished name: " + e.getMessage());
        }
        return null;
    }

    @Override
    public String getOEMProductName()
    {
        try
        {
            return m_oemCfg.getProductName();
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load OEM product name", e);
        }
        return null;
    }

    /**
     * Uses the date format to render the ID of the last product update not yet applied. Only
     * UpdateException is caught and turned into a null return; other exceptions propagate to the
     * caller.
     */
    @Override
    public String getUnappliedProductUpdateID(DateFormat df)
    {
        String unappliedUpdateID = null;
        try
        {
            UpdateDescriptor productUpdateDescriptor = m_descrRetriever.getLastUnappliedUpdateDescriptor(UpdateType.PRODUCT);
            unappliedUpdateID = m_versionInfoUtil.getUpdateID(productUpdateDescriptor, df);
        }
        catch (UpdateException e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load last unapplied product update descriptor: " + e.getMessage());
        }
        return unappliedUpdateID;
    }

    /**
     * Same lookup as the overload above, but the ID is produced without a caller-supplied date
     * format.
     */
    @Override
    public String getUnappliedProductUpdateID()
    {
        String unappliedUpdateID = null;
        try
        {
            UpdateDescriptor productUpdateDescriptor = m_descrRetriever.getLastUnappliedUpdateDescriptor(UpdateType.PRODUCT);
            unappliedUpdateID = m_versionInfoUtil.getUpdateID(productUpdateDescriptor);
        }
        catch (UpdateException e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load last unapplied product update descriptor: " + e.getMessage());
        }
        return unappliedUpdateID;
    }

    /**
     * Formats the date of the last product update descriptor with the given format. Despite the
     * variable's name, it holds that date, and it is null when the descriptor cannot be loaded.
     */
    @Override
    public String getLastProductUpdateDate(DateFormat df)
    {
        String unappliedUpdateID = null;
        try
        {
            UpdateDescriptor productUpdateDescriptor = m_descrRetriever.getLastProductUpdateDescriptor();
            unappliedUpdateID = m_versionInfoUtil.getUpdateDate(productUpdateDescriptor, df);
        }
        catch (UpdateException e)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load product update descriptor: " + e.getMessage());
        }
        return unappliedUpdateID;
    }

    /**
     * Rejecting null means that once a manager is set, it cannot be cleared back to the state in
     * which getAttachedProductInfo returns an empty list.
     */
    public void setNSEManager(NSEManager nseMgr)
    {
        if (nseMgr != null)
            m_nseMgr = nseMgr;
        else
            throw new IllegalArgumentException("NSE Manager cannot be null");
    }

    public void setOEMConfig(OEMConfig oemCfg)
    {
        if (oemCfg != null)
            m_oemCfg = oemCfg;
        else
            throw new IllegalArgumentException("OEM Config cannot be null");
    }

    public void setConfig(NSCConfig nscCfg)
    {
        if (nscCfg != null)
            m_nscCfg = nscCfg;
        else
            throw new IllegalArgumentException("NSC Config cannot be null");
    }
}
