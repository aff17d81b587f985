package com.belbeno.nexpose.engine;

/**
 * Common functionality for implementations of <code>IScanEnginePoolStrategy</code>.
 */
public abstract class BaseStrategy implements IScanEnginePoolStrategy
{
    /**
     * Null until setEngineHealthMonitor is called.
     */
    protected EngineHealthMonitor m_engineHealthMonitor;

    /**
     * Sets the engine health monitor.
     *
     * @param monitor the engine health monitor
     */
    public void setEngineHealthMonitor(EngineHealthMonitor monitor)
    {
        m_engineHealthMonitor = monitor;
    }
}
