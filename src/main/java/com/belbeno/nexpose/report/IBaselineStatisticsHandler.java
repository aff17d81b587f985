package com.belbeno.nexpose.report;

/**
 * Receives the comparison of the current scan results with the baseline: assets, metrics, vulnerability counts by
 * severity, and services and vulnerabilities that are new, missing or the same.
 */
public interface IBaselineStatisticsHandler
{
    void handleBaselineStatistics(ILegacyReportCreationContext context, int newNodes, int missingNodes, int sameNodes,
            int currentMetric1, int baseMetric1, int currentMetric2, int baseMetric2, int currentMetric3, int baseMetric3,
            int currentMetric4, int baseMetric4, int critical, int baseCritical, int severe, int baseSevere, int moderate,
            int baseModerate, int newServices, int newVulns, int missingServices, int missingVulns, int sameServices,
            int sameVulns) throws ReportException;
}
