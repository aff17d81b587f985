package com.belbeno.nexpose.report.cumulative;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

/**
 * Receives one vulnerability per call, with its check, summary and fix text, and the asset and
 * port it applies to; status is the check result.
 */
public interface IRemediationVulnListingHandler
{
    /**
     * Deliver details of a remediation vulnerability.
     * 
     * @param ctx the current report document building context [IN]
     * @param vuln the natural vulnerability ID [IN]
     * @param check the specific check ID [IN]
     * @param summary the summary of the vulnerable condition [IN]
     * @param fixDetails the details of how to fix the vulnerable condition [IN]
     * @param assetID the database ID of the system the vulnerability was found on [IN]
     * @param port the port that was potentially vulnerable [IN]
     * @param status the enumerated result of the check when run against this system [IN]
     * @param proofID the database ID of the proof of the check being run [IN]
     */
    public void handleRemediationVulnListing( ILegacyReportCreationContext ctx, VulnerabilityNaturalID vuln, VulnerabilityCheckID check, String summary, String fixDetails, long assetID, int port, byte status, long proofID ) throws ReportException;
}
