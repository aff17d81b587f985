package com.belbeno.nexpose.report;

/**
 * Receives, for each service, the number of assets that run it.
 */
public interface IServiceNodeStatisticsHandler
{
    void handleServiceNodeStatistics(ILegacyReportCreationContext context, String svcName, int nodeCount) throws ReportException;
}
