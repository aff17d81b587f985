package com.belbeno.nexpose.report;

/**
 * Receives the asset and vulnerability counts, and the risk score, of the scans that a report covers.
 */
public interface IScanStatisticsHandler
{
    void handleScanStatistics(ILegacyReportCreationContext context, int nodesScanned, int nodesAlive, int criticalNodes,
            int severeNodes, int moderateNodes, int cleanNodes, int criticalVulns, int severeVulns, int moderateVulns,
            double riskScore) throws ReportException;
}
