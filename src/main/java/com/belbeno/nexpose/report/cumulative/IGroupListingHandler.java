/*
 * Callback for groups found on an asset, delivering the group name with address, port, protocol
 * and a map of custom string attributes.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IResourceListingHandler;
import com.belbeno.nexpose.report.ReportException;

import java.util.Map;

public interface IGroupListingHandler extends IResourceListingHandler
{
    public void handleGroupListing( ILegacyReportCreationContext ctx, long assetID, String groupName, IAddress<?> address, int port, String protocol, Map<String,String> custom ) throws ReportException;
}
