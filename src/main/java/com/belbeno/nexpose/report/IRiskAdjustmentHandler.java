package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

/**
 * Receives each adjustment of an asset's risk score, with the item and factor that caused it.
 */
public interface IRiskAdjustmentHandler
{
    void handleRiskAdjustment(ILegacyReportCreationContext context, long deviceID, IAddress<?> address, float riskScore,
            int riskAdjType, int itemCount, String itemName, float factor) throws ReportException;
}
