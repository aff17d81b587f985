package com.belbeno.nexpose.report;

/**
 * Receives the risk score of each service.
 */
public interface IServiceRiskStatisticsHandler
{
    void handleServiceRiskStatistics(ILegacyReportCreationContext context, String svcName, double riskScore) throws ReportException;
}
