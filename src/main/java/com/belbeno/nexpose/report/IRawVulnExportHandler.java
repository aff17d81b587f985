/*
 * Callback receiving one vulnerability finding as flat values for raw export: node and location,
 * state, risk values, title, description, solution, references, publication date, contributors,
 * and CVSS vector, version and scores. Implementations also report the XML format they produce
 * through getXMLVersion.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;

import java.util.Date;

public interface IRawVulnExportHandler
{
	/**
	 * Format identifier constants, available to every implementation of this interface.
	 */
	public final static String VERSION_1 = "1.0";
	public final static String VERSION_2 = "2.0";
	public final static String SCAP = "SCAP";
	
	void handleRawVulnExport(
											ILegacyReportCreationContext context, 
											long scanId,
											long recordID, 
									        VulnerabilityNaturalID serviceID,
											short port,
											String address,
											String hostname,
											byte   nodeStatus,
											int    overallNodeRiskScore,
											byte   vulnRiskFactor,
											IDocElement location,
											byte   vulnState,
											String exploitLink,
											long   vulnLastChecked,
									        String vulnAlternateID,
									        String vulnTitle,
											String vulnDescription,
											String vulnSolution,
											String vulnCVEReference,
											Date	vulnPublished,
									        String[] vulnContributors,
											String cvssVector,
											short cvssVersion,
											long threat_id,
											float cvssScore,
											float cvssTemporalScore,
											boolean vulnVerified
										) throws ReportException;
	public String getXMLVersion();
	
}
