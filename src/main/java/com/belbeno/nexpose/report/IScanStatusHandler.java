package com.belbeno.nexpose.report;

/**
 * Receives the status of each scan that a report covers.
 */
public interface IScanStatusHandler
{
    void handleScanStatus(ILegacyReportCreationContext context, long scanId, String planName, String siteName, long startTime,
            long endTime, String status, String stopReason) throws ReportException;
}
