/*
 * Callback for file and directory entries on an asset, delivering name, directory flag, size, the
 * dayMonthYear int, read-only flag and a map of custom string attributes.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IResourceListingHandler;
import com.belbeno.nexpose.report.ReportException;

import java.util.Map;

public interface IFileSystemListingHandler extends IResourceListingHandler
{
    public void handleFileListing( ILegacyReportCreationContext ctx, long assetID, IAddress<?> address, String name, boolean isDirectory, long size, int dayMonthYear, boolean readOnly, Map<String,String> custom ) throws ReportException;
}
