/*
 * Callback for raw vulnerability export: each call carries one finding on an asset together with
 * its title, description, reference URLs, advisories, solution, publish date, CPE names and CVSS
 * values. The interface also declares three format strings, and getXMLVersion returns an
 * implementation's XML version string.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

import java.util.Date;

public interface IRawVulnExportHandler
{
    public final static String VERSION_1 = "1.0";
    public final static String VERSION_2 = "2.0";
    public final static String SCAP = "SCAP";

    public void handleRawVulnExport( ILegacyReportCreationContext ctx, long assetID, VulnerabilityNaturalID vuln, short port, String protocol, String algo, byte resultCode, int count, byte exclusion, IDocElement proof, byte proofType, String proofKey,
                                     String title, String description, String[] refurls, String[] advrefs, String solution, Date published, String[] cpe, String cvss, short cvssScore, long cvssWeight, float cvssVector, float cvssAV, boolean zeroDay ) throws ReportException;
    public String getXMLVersion( );
}
