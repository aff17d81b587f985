package com.belbeno.nexpose.scan.multiengine;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.scan.ScannableScanConfig;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 *
 * A scan configuration that stores the scan targets for each engine, together
 * with the base scan configuration they were derived from.
 *
 */
public class ExecutiveScanConfig
{
    /**
     * Holds one cloned config per engine. An engine whose clone fails is left out, so
     * getNumberOfEngines can be lower than the number of engine targets.
     */
    private final Map<EngineID, ScannableScanConfig> m_engineConfigs = new HashMap<>();
    private final ScannableScanConfig m_baseConfig;

    public ExecutiveScanConfig(Map<EngineID, ScanTargets> engineTargets, ScannableScanConfig baseConfig)
    {
        Objects.requireNonNull(engineTargets);
        Objects.requireNonNull(baseConfig);
        m_baseConfig = baseConfig;

        for (EngineID engineID : engineTargets.keySet())
        {
            try
            {
                //the configuration is cloned so that a different configuration is used for each engine.
                ScannableScanConfig config = (ScannableScanConfig)baseConfig.clone();
                config.setScanTargets(engineTargets.get(engineID));
                m_engineConfigs.put(engineID, config);
            }
            catch (CloneNotSupportedException e)
            {
                //Not expected; the engine is skipped.
                LoggerConstants.DEFAULT_LOGGER.error("Could not clone scan config: " + baseConfig);
            }
        }
    }

    /**
     * Constructor used for scans that only involve a single scan engine.
     *
     * @param baseConfig  configuration with targets already set
     */
    @Deprecated
    public ExecutiveScanConfig(ScannableScanConfig baseConfig)
    {
        Objects.requireNonNull(baseConfig);
        m_baseConfig = baseConfig;

        ScanConfigID configID = m_baseConfig.getScanConfig().getID();

        // The engine is looked up in the scan engine repository by the config's ID. The clone
        // keeps the targets already set on the base config.
        EngineID engineID = NexsharedAvoidUsingMeBeanProvider.getScanEngineRepository().getScanEngine(configID).getEngineID();

        try
        {
            ScannableScanConfig config = (ScannableScanConfig)baseConfig.clone();
            m_engineConfigs.put(engineID, config);
        }
        catch (CloneNotSupportedException e)
        {
            //Not expected; the engine is skipped.
            LoggerConstants.DEFAULT_LOGGER.error("Could not clone scan config: " + baseConfig);
        }
    }

    /**
     * Indication whether any engine configuration of this scan config has an address to scan.
     */
    public boolean hasScanTarget()
    {
        // The loop stops at the first engine config that yields an address. With no engines, the
        // result is false.
        boolean hasTarget = false;

        for (EngineID engine : m_engineConfigs.keySet())
        {
            if (m_engineConfigs.get(engine).addresses().hasNext())
            {
                hasTarget = true;
                break;
            }
        }
        if (!hasTarget)
        {
            return false;
        }
        return true;
    }

    /**
     * Returns the number of engines associated with this scan config.
     */
    public int getNumberOfEngines()
    {
        return m_engineConfigs.keySet().size();
    }

    /**
     * Returns the EngineID objects for the scan engines involved in this scan.
     */
    public Set<EngineID> getEngines()
    {
        // This is a read-only view of the map's keys, not a copy, so it reflects later changes.
        return Collections.unmodifiableSet(m_engineConfigs.keySet());
    }

    /**
     * Returns the configuration for a specific engine ID.
     * @param engineID the engine whose configuration is requested
     * @return the configuration for the engine, or null if the engine is not part of this scan
     */
    public ScannableScanConfig getScannableScanConfig(EngineID engineID)
    {
        return m_engineConfigs.get(engineID);
    }

    public ScanConfigID getScanConfigID() {
      return m_baseConfig.getID();
    }

    public DiscoveryConfig getDiscoveryConfig() {
      return m_baseConfig.getDiscoveryConfig();
    }

    public ScannableScanConfig getScanConfig()
    {
        return m_baseConfig;
    }

    public String getName(){
        return m_baseConfig.getName();
    }

    public SiloID getSiloID() {
        return m_baseConfig.getSiloID();
    }

    public ScanConfigID getID(){return m_baseConfig.getID();}

    public boolean isSameConfig(ExecutiveScanConfig executiveScanConfig)
    {
        // The checks run in order: engine count, scan template ID, each engine's unique name, then
        // the base unique name. Engines are matched by ID, so an equal count with every ID found
        // means the engine sets are identical. A null argument throws NullPointerException.
        if (executiveScanConfig == this)
        {
            return true;
        }
        if (m_engineConfigs.size() != executiveScanConfig.m_engineConfigs.size())
        {
            return false;
        }
        if (!executiveScanConfig.getScanConfig().getScanConfig().getScanTemplate().getID().equals(m_baseConfig.getScanConfig().getScanTemplate().getID()))
        {
            return false;
        }
        for (EngineID id : m_engineConfigs.keySet())
        {
            ScannableScanConfig config = executiveScanConfig.m_engineConfigs.get(id);
            if (null == config)
            {
                return false;
            }
            if (!m_engineConfigs.get(id).getUniqueName().equals(config.getUniqueName()))
            {
                return false;
            }

        }
        return m_baseConfig.getUniqueName().equals(executiveScanConfig.m_baseConfig.getUniqueName());
    }


}
