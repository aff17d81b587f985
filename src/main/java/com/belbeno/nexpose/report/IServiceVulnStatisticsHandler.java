package com.belbeno.nexpose.report;

/**
 * Receives, for each service, the number of vulnerabilities of each severity found on it.
 */
public interface IServiceVulnStatisticsHandler
{
    void handleServiceVulnStatistics(ILegacyReportCreationContext context, String svcName, int criticalVulns,
            int severeVulns, int moderateVulns) throws ReportException;
}
