/*
 * Callback for user accounts found on an asset, delivering the account name with service, address,
 * port, protocol and a map of custom string attributes.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IResourceListingHandler;
import com.belbeno.nexpose.report.ReportException;

import java.util.Map;

public interface IUserListingHandler extends IResourceListingHandler
{
    public void handleUserListing( ILegacyReportCreationContext ctx, long assetID, String service, IAddress<?> address, int port, String protocol, String name, Map<String,String> custom ) throws ReportException;
}
