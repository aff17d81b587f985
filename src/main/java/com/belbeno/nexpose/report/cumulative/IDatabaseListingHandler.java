/*
 * Callback for databases found on assets, delivering service name, address, port, protocol and
 * version per call, under the IResourceListingHandler contract.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IResourceListingHandler;
import com.belbeno.nexpose.report.ReportException;

public interface IDatabaseListingHandler extends IResourceListingHandler
{
    public void handleDatabaseListing( ILegacyReportCreationContext ctx, long assetID, String service, IAddress<?> address, int port, String protocol, String version ) throws ReportException;
}
