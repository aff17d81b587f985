package com.belbeno.nexpose.report;

/**
 * Receives, for each operating system, the number of assets that run it.
 */
public interface ISystemNodeStatisticsHandler
{
    void handleSystemNodeStatistics(ILegacyReportCreationContext context, String osVersion, String osFamily, int nodeCount) throws ReportException;
}
