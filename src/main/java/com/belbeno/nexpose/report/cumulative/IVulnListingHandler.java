/*
 * Delivers single vulnerability findings on an asset, with address, port, protocol, result code,
 * exclusion and proof. HighestRiskVulnerabilities implements it and merges consecutive calls for
 * the same vulnerability into one subsection.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

/**
 * An interface used to deliver details of a single vulnerability listing.
 *
 */
public interface IVulnListingHandler
{
    public void handleVulnListing( ILegacyReportCreationContext ctx, long assetID, VulnerabilityNaturalID vuln, short port, IAddress<?> address, String protocol, byte resultCode, int count, byte exclusion,
                                   IDocElement proof, byte proofType, String proofKey ) throws ReportException;
}
