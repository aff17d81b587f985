package com.belbeno.nexpose.nsc.scan.multiengine.op;

import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nexpose.nsc.NSEManager;
import com.belbeno.nexpose.nsc.scan.multiengine.ISubScanLifeCycle;
import com.belbeno.nexpose.nsc.scan.multiengine.LocalEngineScanLifeCycle;
import com.belbeno.nexpose.scan.IScanManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Hands out the sub scan life cycle of an engine: a remote engine's scan manager runs its own sub
 * scans, and the console's local engine gets one LocalEngineScanLifeCycle, kept so that the sub
 * scans it launched stay tracked.
 */
public class SubscanLifecycleProvider
{
    private final NSEManager                               m_nseManager;
    private final Map<EngineID, LocalEngineScanLifeCycle>  m_localLifeCycles = new HashMap<>();

    public SubscanLifecycleProvider(NSEManager nseManager)
    {
        m_nseManager = Objects.requireNonNull(nseManager);
    }

    /**
     * @param engineID the engine that runs the sub scan.
     * @return the life cycle that starts, pauses and stops the sub scans of the engine.
     * @throws IllegalArgumentException when the console knows no such engine.
     */
    public ISubScanLifeCycle getSubscanLifecycleService(EngineID engineID)
    {
        IScanManager scanManager = m_nseManager.getScanManager(engineID);

        if (scanManager instanceof ISubScanLifeCycle)
        {
            return (ISubScanLifeCycle) scanManager;
        }

        if (scanManager == null || m_nseManager.getLocalScanEngine() == null)
        {
            throw new IllegalArgumentException("No scan engine with ID " + engineID + ".");
        }

        synchronized (m_localLifeCycles)
        {
            return m_localLifeCycles.computeIfAbsent(engineID,
                    id -> new LocalEngineScanLifeCycle(m_nseManager.getLocalScanEngine().getScanManager(), id));
        }
    }
}
