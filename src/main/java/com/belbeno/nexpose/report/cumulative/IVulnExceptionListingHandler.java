/*
 * Delivers vulnerability exception records one per call, with asset, vulnerability, port,
 * protocol, submitter name, a long-valued date, a status byte and the scan ID.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

public interface IVulnExceptionListingHandler
{
    /**
     * Handle a single vulnerability exception listing.
     */
    public void handleVulnExceptionListing( ILegacyReportCreationContext ctx, long assetID, VulnerabilityNaturalID vulnId, short port, String protocol, byte result, byte exclusion, String proofKey, int instances, String submitterName, long date, byte status, long scanID ) throws ReportException;
}
