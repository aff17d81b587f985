/*
 * Callback for one file or directory on a node, with its path, directory flag, size, owner number,
 * suid flag and a map of users; it extends the resource listing handler.
 */
package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

import java.util.Map;

public interface IFileSystemListingHandler extends IResourceListingHandler
{
	public void handleFileListing(
			              ILegacyReportCreationContext context, 
										long            recordID, 
										IAddress<?>     nodeAddress,
										String          path,
										boolean         isDirectory,
										long            size,
										int             owner,
										boolean         suid,
										Map<String, String> users
									) throws ReportException ;

}
