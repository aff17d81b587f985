package com.belbeno.nexpose.scan.lifecycle;

/**
 * Exposes the ability to register a function to trigger on scan life cycle events.
 */
public interface IScanLifeCycleMonitor
{
    
    /**
     * Registers a callback to run on scan life cycle events.
     */
    void registerScan(Runnable runnable);
    
}
