/*
 * Callback receiving one asset's policy evaluation result: its ID and address, passed and failed
 * counts, a numAM count and an oval string.
 */
package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

public interface IPolicyEvalResultHandler
{
    void handlePolicyEvalResult(
    		ILegacyReportCreationContext context,
            long assetID,
            IAddress<?> assetAddr,
            int numPassed,
            int numFailed,
            int numAM,
            String oval
    		) throws ReportException;
}
