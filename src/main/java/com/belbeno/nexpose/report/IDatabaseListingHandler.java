/*
 * Callback for reporting one database found on a node, with its host address, port, type and
 * version; it extends the resource listing handler.
 */
package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

public interface IDatabaseListingHandler extends IResourceListingHandler
{
	public void handleDatabaseListing
									(
										ILegacyReportCreationContext context, 
										long recordID, 
										String hostAddress,
										IAddress<?> nodeAddress,
										int port,
										String databaseType,
										String databaseVersion
									) throws ReportException;

}
