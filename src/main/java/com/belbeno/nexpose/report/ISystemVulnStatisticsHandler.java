package com.belbeno.nexpose.report;

/**
 * Receives, for each operating system, the number of vulnerabilities of each severity found on it.
 */
public interface ISystemVulnStatisticsHandler
{
    void handleSystemVulnStatistics(ILegacyReportCreationContext context, String osVersion, String osFamily,
            int criticalVulns, int severeVulns, int moderateVulns) throws ReportException;
}
