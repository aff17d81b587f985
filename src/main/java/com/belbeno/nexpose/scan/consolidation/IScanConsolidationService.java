package com.belbeno.nexpose.scan.consolidation;

/**
 * Exposes the ability to register a function to trigger on the consolidation of a scan.
 */
public interface IScanConsolidationService
{
    
    /**
     * Registers a callback to run when a scan is consolidated.
     */
    void registerConsolidation(Runnable runnable);
    
}
