package com.belbeno.nexpose.report.cumulative;

import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

/**
 * Receives one summary per system, giving the number of recommended remediation actions for it.
 */
public interface IRemediationDeviceSynopsisHandler
{
    /**
     * Deliver record of remediation synopsis details.
     * 
     * @param ctx the current report document building context [IN]
     * @param assetID the database ID of the system [IN]
     * @param address the primary IP address of the system [IN]
     * @param remediations the number of recommended remediation actions for this system [IN]
     */
    public void handleRemediationDeviceSynopsis( ILegacyReportCreationContext ctx, long assetID, IAddress<?> address, long remediations ) throws ReportException;
}
