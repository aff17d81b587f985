/*
 * Callback for one group found on a node, reporting host address, node address, port, group name
 * and a map of users; it extends the resource listing handler.
 */
package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

import java.util.Map;

public interface IGroupListingHandler extends IResourceListingHandler
{
	public void handleGroupListing
	                 (
	                   ILegacyReportCreationContext context, 
										 long recordID, 
										 String hostAddress,
	                   IAddress<?> nodeAddress,
	                   int port,
	                   String name,
	                   Map<String, String> users
									 ) throws ReportException;

}
