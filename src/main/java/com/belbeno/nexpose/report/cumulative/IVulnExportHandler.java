/*
 * Callback for exporting vulnerability findings one per call, with asset and parent IDs, proof
 * data and ticket fields.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

public interface IVulnExportHandler
{
    /**
     * Equal to Long.MIN_VALUE, the smallest value a long can hold.
     */
    public final static long IGNORE_ID = Long.MIN_VALUE;
    public void handleVulnExport( ILegacyReportCreationContext ctx, long assetID, long parentID, VulnerabilityNaturalID vuln, short port, String protocol, String algo, byte resultCode, int count, byte exclusion, IDocElement proof, byte proofType, String proofKey, long date, String ticketNum, String ticketStatus ) throws ReportException;
}
