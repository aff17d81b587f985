package com.belbeno.nexpose.report;

import com.belbeno.net.IPAddress;

import java.util.List;

/**
 * Receives each asset of a SANS Top 20 report, with its number of vulnerabilities in each SANS sub-category.
 */
public interface ISANSTop20DeviceSynopsisHandler
{
    void handleDeviceSynopsis(ILegacyReportCreationContext context, IPAddress address, List<String> aliases, long osID,
            String[] subCats, int[] numVulns) throws ReportException;
}
