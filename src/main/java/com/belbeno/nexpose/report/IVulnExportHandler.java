package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;

/**
 * Callback interface for the generation of a vulnerability export report.
 * 
 */
public interface IVulnExportHandler {
	/**
	 * Handle an individual vulnerability instance.
	 * 
	 * @param context
	 * 		The report creation context to use
	 * @param assetId
	 * 		The identifier of the asset that owns the vulnerability
	 * @param vulnerabilityId
	 * 		The identifier of the vulnerable node
	 * @param vulnerabilityID
	 * 		The natural identifier of the vulnerability
	 * @param port
	 * 		The port on which the vulnerability was detected
	 * @param protocol
	 * 		The protocol on the vulnerable port
	 * @param scope
	 * 		The scope of the finding
	 * @param status
	 * 		The status of the vulnerability instance on the asset
	 * @param severity
	 * 		The severity of the vulnerability
	 * @param lastFound
	 * 		The last-found indicator for the vulnerability
	 * @param description
	 * 		The description for the vulnerability finding
	 * @param scanType
	 * 		The scan type
	 * @param doc
	 * 		Additional text for the vulnerability finding
	 * @param scanID
	 * 		The identifier of the scan
	 * @param scanName
	 * 		The name of the scan
	 * @param scanDate
	 * 		The date of the scan
	 */
	void	handleVulnExport(ILegacyReportCreationContext	context, long	assetId, long	vulnerabilityId, VulnerabilityNaturalID vulnerabilityID, short	port, String	protocol, String	scope, byte	status, int	severity, byte	lastFound, IDocElement	description, byte	scanType, String	doc, long	scanID, String	scanName, String scanDate )	throws ReportException;
}
