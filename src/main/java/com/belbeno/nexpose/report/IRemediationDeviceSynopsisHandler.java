/*
 * Callback receiving one node in a remediation synopsis, identified by record ID and address,
 * together with its rank.
 */
package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

public interface IRemediationDeviceSynopsisHandler
{
    public void handleRemediationDeviceSynopsis(
    																	ILegacyReportCreationContext context,
																		long recordID,
																		IAddress<?> nodeAddress,
																		long rank
																		) throws ReportException;
}
