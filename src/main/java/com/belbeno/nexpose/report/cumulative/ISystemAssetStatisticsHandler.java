package com.belbeno.nexpose.report.cumulative;

import com.belbeno.nexpose.report.ILegacyReportCreationContext;

/**
 * Receives one count per operating system and architecture pair: the number of hosts matching
 * both.
 */
public interface ISystemAssetStatisticsHandler
{
    /**
     * This interface delivers system-related node statistics to the report.
     * 
     * @param ctx the current report document building context [IN]
     * @param os the description of this system's operating system [IN]
     * @param arch the description of this system's architecture [IN]
     * @param count the number of hosts matching this description [IN]
     */
    public void handleSystemNodeStatistics( ILegacyReportCreationContext ctx, String os, String arch, int count );
}
