package com.belbeno.nexpose.engine;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.auth.ICredentials;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.ISessionEndpoint;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.scan.IEngineCredentialValidator;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.IScanHook;
import com.belbeno.nexpose.scan.IScanManager;
import com.belbeno.nexpose.scan.ScanCreationException;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class Representing an entry for the ScanEnginePools table.
 *
 */
public class ScanEnginePool implements IScanManager, IEngineHealthSubscriber, IEngineCredentialValidator
{
  /**
   * isDefaultEnginePool compares the pool name against this exact string, so renaming a pool to it
   * makes that pool the default pool.
   */
  public static final String DEFAULT_ENGINE_POOL = "Default Engine Pool";

  private IScanEnginePoolStrategy m_strategy;
  private Map<String, ScanEngine> m_scanEngines;
  private final Map<Integer, String> m_sites = new HashMap<Integer, String>();
  /**
   * Static, so one monitor serves every pool. The dead-engine paths below dereference it, so it
   * must be set through setEngineHealthMonitor before they run.
   */
  private static IEngineHealthMonitor ms_engineHealthMonitor = null; // Shared by all pools
  private EngineID m_id;
  private String m_name;

  public ScanEnginePool()
  {
    // -1 marks an id not yet assigned; setID replaces it and keeps the scope, which defaults to
    // SILO here.
    m_id = new EngineID(MultiTenancyScope.SILO, -1); // note that the id may get set later
    // A pool built before the static monitor is set is never registered with it and gets no engine
    // notifications.
    initializePool();
  }

  public ScanEnginePool(Integer id, String name, MultiTenancyScope scope)
  {
    if (id == null)
    {
      throw new IllegalArgumentException("Pool id cannot be null");
    }
    if(scope == null)
    {
      throw new IllegalArgumentException("Scope cannot be null");
    }
    m_id = new EngineID(scope, id);
    m_name = name;
    initializePool();
  }

  /**
   * Gets the pool engine id
   * @return
   */
  public EngineID getEngineID()
  {
    return this.m_id;
  }
  /**
   * Adds a scan engine to the pool. This does not store the engine in the database
   *
   * @param engine
   */
  public void addEngine(ScanEngine engine)
  {
    if (engine == null)
    {
      throw new IllegalArgumentException("Scan engine cannot be null");
    }
    // Only remote engines may join a pool.
    if (engine.isLocalScanEngine() || engine.isHosted())
    {
      throw new IllegalArgumentException("Cannot add a local or hosted scan engine to a pool");
    }
    // Engines are keyed by name, so adding a second engine with the same name replaces the first.
    m_scanEngines.put(engine.getName(), engine);
  }

  /**
   * Checks if the pool contains a scan engine with the given name.
   *
   * @param name The scan engine name.
   * @return True if the pool has a scan engine by this name; false if not.
   */
  public boolean hasScanEngine(String name)
  {
    return m_scanEngines.containsKey(name);
  }

  /**
   * Sets the engine strategy
   *
   * @param strategy
   */
  public void setStrategy(IScanEnginePoolStrategy strategy)
  {
    if (strategy == null)
    {
      throw new IllegalArgumentException("Cannot set a strategy to null");
    }
    // Carry the registered scan managers over to the new strategy so that swapping strategies does
    // not drop live engines. initializePool always installs a strategy, so the new one always
    // inherits.
    if (m_strategy != null)
    {
      strategy.setScanEngines(m_strategy.getScanEngines());
    }
    m_strategy = strategy;
  }

  /**
   * Gets the number of available engines
   *
   * @return The number of available engines.
   */
  public int getAvailableEngineNum()
  {
    if (m_strategy == null)
    {
      throw new RuntimeException("Cannot get the number of available engines.");
    }
    return m_strategy.getNumAvailEngines();
  }

  /**
   * Gets the next engine for scanning.
   *
   * @return The scan manager of the next scan engine.
   */
  public IScanManager getNextEngine()
  {
    if (m_strategy == null)
    {
      throw new RuntimeException("Cannot get the next available engine.");
    }
    return m_strategy.getNextEngine();
  }

  /**
   * Receives a dead engine notification
   *
   * @param engine
   */
  public void receiveDeadEngine(IScanManager engine)
  {
    if (m_strategy == null)
    {
      throw new RuntimeException("The scan engine pool is not fully initialized.");
    }
    m_strategy.receiveDeadEngine(engine);
  }

  /**
   * Notifies the monitor about a dead engine.
   *
   * @param engine The scan manager of the engine.
   * @throws java.io.IOException
   */
  public void notifyMonitorDeadEngine(IScanManager engine) throws IOException
  {
    ms_engineHealthMonitor.notifyMonitorDeadEngine(engine);
  }

  /**
   * Adds the scan manager of an engine that belongs to this pool.
   *
   * @param remoteManager
   * @throws IOException
   */
  public void addScanManager(IScanManager remoteManager) throws IOException
  {
    if (remoteManager == null)
    {
      throw new IllegalArgumentException("Scan manager to add cannot be null");
    }
    String name = remoteManager.getScanEngineName();
    // addEngine must run for this name first; the pool accepts scan managers only for engines it
    // already holds.
    if (!m_scanEngines.containsKey(name))
    {
      throw new IllegalArgumentException("Failed to add a ScanManager to pool: Engine " + name + " does not exist");
    }
    m_strategy.addScanEngine(remoteManager);
  }

  /**
   * Sets the scan managers
   *
   * @param scanManagers
   * @throws IOException
   */
  public void setScanManagers(Map<EngineID, IScanManager> scanManagers) throws IOException
  {
    for (Map.Entry<EngineID, IScanManager> entry : scanManagers.entrySet())
    {
      IScanManager sm = entry.getValue();
      ScanEngine se = m_scanEngines.get(sm.getScanEngineName());
      // Managers whose name is not in the pool, or whose engine id differs from the map key, are
      // skipped silently.
      if (se != null && se.getEngineID().equals(entry.getKey()))
        m_strategy.addScanEngine(sm);
    }
  }

  /**
   * Checks if the pool is the default engine pool.
   *
   * @return True for the default pool; false if not.
   */
  public boolean isDefaultEnginePool()
  {
    return DEFAULT_ENGINE_POOL.equals(m_name);
  }

  /**
   * Gets the engine health monitor
   *
   * @return
   */
  public static IEngineHealthMonitor getEngineHealthMonitor()
  {
    return ms_engineHealthMonitor;
  }

  /**
   * Sets the engine health monitor.
   *
   * @param monitor
   */
  public static void setEngineHealthMonitor(IEngineHealthMonitor monitor)
  {
    if (monitor == null)
      throw new IllegalArgumentException("Cannot an engine health monitor to null");
    ms_engineHealthMonitor = monitor;
  }

  /**
   * Sets the scope of the pool.
   *
   * @param scope
   */
  public void setScope(MultiTenancyScope scope)
  {
    if (scope == null)
      throw new IllegalArgumentException("Cannot set the scope of a pool to null");

    m_id.setScope(scope);
  }

  /**
   * @return the scope of the pool.
   */
  public MultiTenancyScope getScope()
  {
    return m_id.getScope();
  }

  /**
   * Sets the pool name.
   *
   * @param name
   */
  public void setName(String name)
  {
    if (name == null || name.trim().isEmpty())
    {
      throw new IllegalArgumentException("Cannot set the pool name to null or empty");
    }
    // These names are reserved for the local and hosted engines, which cannot be pooled.
    if ("Rapid7 Hosted Scan Engine".equals(name) || "Local scan engine".equals(name))
    {
      throw new IllegalArgumentException("Cannot create a pool with local or hosted scan engine names");
    }
    if (name.contains("'"))
    {
      throw new IllegalArgumentException("Pool name cannot contain any ' characters within the name");
    }
    // The name is stored trimmed, but the checks above test the value as passed.
    this.m_name = name.trim();
  }

  /**
   * @return the pool name.
   */
  public String getName()
  {
    return m_name;
  }

  /**
   * @return the pool ID.
   */
  public Integer getID()
  {
    return m_id.getID();
  }

  /**
   * Sets the pool ID
   *
   * @param id
   */
  public void setID(Integer id)
  {
    // Builds a new EngineID instead of mutating the existing one; the current scope is kept.
    m_id = new EngineID(getScope(), id);
  }

  /**
   * Gets the subset of engines that this pool has that the pool parameter does not
   * have.
   *
   * @param pool The pool to compare against.
   * @return The collection of scan engines that this pool has that the the pool parameter
   * does not have.
   */
  public Collection<ScanEngine> getDisjointScanEngines(ScanEnginePool pool)
  {
    // Work on a copy so this pool's map is untouched. Engines are compared by name: this {A,B,C}
    // minus other {B} gives {A,C}.
    Map<String, ScanEngine> engines = new HashMap<String, ScanEngine>(this.m_scanEngines);
    for (ScanEngine engine : pool.getScanEngines().values())
    {
      engines.remove(engine.getName());
    }
    return engines.values();
  }

  public Map<String, ScanEngine> getScanEngines()
  {
    return Collections.unmodifiableMap(m_scanEngines);
  }

  /**
   * Gets a set with the engine names part of this pool.
   *
   * @return
   */
  public Set<String> getPoolScanEngineNames()
  {
    // This is the live key set of the engine map. Later additions show through it, and removing
    // from it removes engines from the pool.
    return m_scanEngines.keySet();
  }

  /**
   * Gets a map of the sites this pool belongs to.
   *
   * @return
   */
  public Map<Integer, String> getSites()
  {
    return Collections.unmodifiableMap(m_sites);
  }

  /**
   * Adds a site to this pool.
   *
   * @param id
   * @param name
   */
  public void addSite(int id, String name)
  {
    Integer objId = id;
    // The first name recorded for a site id wins; later calls with the same id are ignored.
    // setSites replaces the whole map instead.
    if (!m_sites.containsKey(objId))
      m_sites.put(objId, name);
  }

  /**
   * @return all the site IDs this pool services.
   */
  public Iterator<Integer> sites()
  {
    return m_sites.keySet().iterator();
  }

  /**
   * @return The number of sites associated with this pool.
   */
  public int getNumSites()
  {
    return m_sites.size();
  }

  /**
   * @param siteID The site ID to test against.
   * @return True if this pool is associated with this site; false if not.
   */
  public boolean hasSite(int siteID)
  {
    return m_sites.containsKey(siteID);
  }

  /**
   * Sets the sites this pool is responsible for
   *
   * @param sites
   */
  public void setSites(Map<Integer, String> sites)
  {
    m_sites.clear();
    m_sites.putAll(sites);
  }

  /**
   * Logs the action of starting a scan through the pool scan engine strategy.
   *
   * @param sm The scan manager.
   * @param cause The cause of the failure. If this is null, it means it was successful.
   */
  public void logStartScanActivity(IScanManager sm, Throwable cause)
  {
    // Logging errors are swallowed so they can never change the outcome of a scan launch.
    try
    {
      String name = sm.getScanEngineName();
      if (cause == null)
      {
        LoggerConstants.DEFAULT_LOGGER.info("Succesfully started scan on pool " + m_name + " on engine " + name);
      }
      else
      {
        LoggerConstants.DEFAULT_LOGGER.info("Cannot start the scan on pool " + m_name + " on engine " + name, cause);
      }
    }
    catch (Exception ex)
    {
      LoggerConstants.DEFAULT_LOGGER.info("Unexpected error logging pool start scan", ex);
    }
  }

  @Override
  public void receiveEngineRemovalNotification(IScanManager sm)
  {
    // The monitor is shared by all pools, so each notification is acted on only if this pool holds
    // an engine of that name.
    if (hasScanEngine(sm.getScanEngineName()))
    {
      m_strategy.removeScanEngine(sm);
    }
  }

  @Override
  public void receiveDeadEngineNotification(IScanManager sm)
  {
    if (hasScanEngine(sm.getScanEngineName()))
    {
      m_strategy.receiveDeadEngine(sm);
    }
  }

  @Override
  public void receiveRevivedEngineNotification(IScanManager sm)
  {
    if (hasScanEngine(sm.getScanEngineName()))
    {
      m_strategy.receiveRevivedEngine(sm);
    }
  }

  /**
   * @return The number of scan engines the pool contains.
   */
  @Override
  public int getScanEngineCount()
  {
    return m_scanEngines.size();
  }

  /**
   * Same as get name.
   *
   * @return The name of the pool
   */
  @Override
  public String getScanEngineName()
  {
    return m_name;
  }

  /**
   * Not supported for an engine pool.
   *
   * @param engineToken
   * @return
   */
  @Override
  @JsonIgnore
  public IScanManager getScanManager(String engineToken)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to obtain another scan manager");
  }

  /**
   * Returns an empty set.
   *
   * @return An empty set.
   */
  @Override
  public Set<ScanID> getActiveScanIDs()
  {
    return Collections.emptySet();
  }

  /**
   * Returns null because this method does nothing for a scan engine pool.
   *
   * @param scanID
   * @return Null
   */
  @Override
  public ScanStatistics getScanStatistics(ScanID scanID)
  {
    return null;
  }

  /**
   * Not supported for an engine pool.
   *
   * @param scanID
   * @return
   */
  @Override
  @JsonIgnore
  public File getPortscansZip(ScanID scanID)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to get portscans");
  }

  /**
   * Not implemented for an engine pool
   *
   * @param scanID
   * @return
   */
  @Override
  public boolean isDistributedScan(ScanID scanID)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to verify if its a distributed scan");
  }

  /**
   * Validates credentials against the given sessionEndpoint.
   *
   * @param serviceType
   * @param sessionEndpoint
   * @param credentials
   * @return
   * @throws IOException
   */
  @Override
  public boolean validateCredentials(String serviceType, ISessionEndpoint sessionEndpoint, ICredentials credentials) throws IOException
  {
    String endpointAddr;
    // The attempt count is fixed before the loop, so each available engine is tried at most about
    // once. The first engine that is a validator decides the result, true or false. An engine that
    // is not a validator still uses up an attempt.
    int numAvailEngines = m_strategy.getNumAvailEngines();

    for (int i = 0; i < numAvailEngines; i++)
    {
      IScanManager sm = m_strategy.getNextEngine();
      try
      {
        if (sm instanceof IEngineCredentialValidator)
        {
          IEngineCredentialValidator validator = (IEngineCredentialValidator) sm;
          return validator.validateCredentials(serviceType, sessionEndpoint, credentials);
        }
      }
      catch (IOException ex)
      {
        // A connection failure marks the engine dead both in this pool and with the shared
        // monitor, then the next engine is tried.
        m_strategy.receiveDeadEngine(sm);
        ms_engineHealthMonitor.notifyMonitorDeadEngine(sm);
      }
      catch (RuntimeException ex)
      {
        // Only this exact message counts as a per-engine failure worth retrying; any other runtime
        // error propagates to the caller.
        if ("Scan target unavailable".equals(ex.getMessage()))
        {
          LoggerConstants.DEFAULT_LOGGER.info("Validation failed on engine : " + sm.getScanEngineName() + " of scan engine pool : " + m_name + " : " + ex.getMessage());
        }
        else
        {
          throw ex;
        }
      }
    }
    // Reached only when no engine gave an answer.
    endpointAddr = sessionEndpoint.getNetworkNode().getAddress().toString();

    throw new IOException("No engines in the pool could connect to " + endpointAddr + " to authenticate the provided credentials."
            + " Verify that engines in the pool are online and that " + endpointAddr + " is online and accessible.");
  }

  /**
   * Not implemented for an engine pool.
   *
   * @param scanID
   */
  @Override
  public void deleteScan(ScanID scanID)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to delete a scan, use an actual engine");
  }

  /**
   * Use the strategy to start a scan on the next engine.
   *
   * @param config
   * @param siteID
   * @param oemConfig
   * @param parentScanID
   * @param productLicensedOptions
   * @return
   * @throws IOException
   */
  @Override
  public INexposeScanContext launchScan(ScannableScanConfig config, String siteID, OEMConfig oemConfig, ScanID parentScanID, List<LicensedOption> productLicensedOptions) throws IOException, ScanCreationException
  {
    // The edition check runs before any engine is asked, so an unsupported edition never touches
    // the strategy.
    if (!FeatureSet.getFeatureSet().isEnginePoolSupported())
    {
      throw new ScanCreationException("Scan EnginePool is not supported by this product edition.");
    }
    INexposeScanContext scanContext = null;
    // Failover loop over a fixed number of attempts. A null context, an IOException (engine marked
    // dead) or any other Throwable (logged) moves on to the next engine. The first non-null
    // context is returned.
    int numAvailEngines = m_strategy.getNumAvailEngines();

    for (int i = 0; i < numAvailEngines; i++)
    {
      IScanManager sm = m_strategy.getNextEngine();
      try
      {
        scanContext = sm.launchScan(config, siteID, oemConfig, parentScanID, productLicensedOptions);
        if (scanContext == null)
        {
          continue; // No scan was started on this engine; try the next one
        }
        logStartScanActivity(sm, null);
        return scanContext;
      }
      catch (IOException ex)
      {
        m_strategy.receiveDeadEngine(sm);
        ms_engineHealthMonitor.notifyMonitorDeadEngine(sm);
      }
      catch (Throwable ex)
      {
        logStartScanActivity(sm, ex);
      }
    }

    throw new ScanCreationException("Unable to find any available engine in the engine pool : " + m_name);
  }

  /**
   * Not implemented for an engine pool
   *
   * @param scanID
   * @return
   */
  @Override
  @JsonIgnore
  public File getScanContentDir(ScanID scanID)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to retrieve scan content dir, use an actual engine");
  }

  /**
   * Not implemented for an engine pool
   *
   * @param scanID
   * @return
   */
  @Override
  public File getScanLog(ScanID scanID)
  {
    return null;
  }

  /**
   * Returns null
   *
   * @return
   */
  @Override
  public IEngineInfo getEngineInfo()
  {
    return null;
  }

  /**
   * @see IEngineCredentialValidator
   *
   * @param web_url
   * @param forms
   * @throws IOException
   */
  @Override
  public void retrieveFormsForURL(ParsedURL web_url, Set<HTMLForm> forms) throws IOException
  {
    // success turns true only when a validator engine returns without an IOException. Other
    // exceptions are not caught and propagate.
    boolean success = false;
    int numAvailEngines = m_strategy.getNumAvailEngines();

    for (int i = 0; i < numAvailEngines; i++)
    {
      IScanManager sm = m_strategy.getNextEngine();
      try
      {
        if (sm instanceof IEngineCredentialValidator)
        {
          IEngineCredentialValidator validator = (IEngineCredentialValidator) sm;

          validator.retrieveFormsForURL(web_url, forms);
          success = true;
          break;
        }
      }
      catch (IOException ex)
      {
        m_strategy.receiveDeadEngine(sm);
        ms_engineHealthMonitor.notifyMonitorDeadEngine(sm);
      }
    }

    if (!success)
    {
      throw new IOException("Failed to retrieve forms for URL on scan engine pool : " + m_name);
    }
  }

  /**
   * Not supported for engine pool.
   *
   * @param hook
   */
  @Override
  public void addScanHook(IScanHook hook)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to add scan hooks");
  }

  /**
   * Not supported for engine pool.
   *
   * @param hook
   */
  @Override
  public void removeScanHook(IScanHook hook)
  {
    throw new UnsupportedOperationException("Cannot use a scan engine pool to remove scan hooks");
  }

  @Override
  public MonitorableAssetAssessmentIngestor getIngestor(ScanID scanID) throws IOException
  {
    return null;
  }

  private void initializePool()
  {
    // Default strategy. setStrategy can replace it later without losing registered engines.
    m_strategy = new RandomRoundRobinStrategy(); // set a default strategy for the pool
    m_scanEngines = new HashMap<String, ScanEngine>();
    if (ms_engineHealthMonitor != null)
    {
      ms_engineHealthMonitor.registerWithEngineMonitor(this);
    }
  }
}
