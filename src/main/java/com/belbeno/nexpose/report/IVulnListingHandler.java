package com.belbeno.nexpose.report;

import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;

/**
 * Callback interface for the generation of an asset collection vulnerability listing.
 * 
 */
public interface IVulnListingHandler {
	/**
	 * Handle an individual vulnerability instance.
	 * 
	 * @param context
	 * 		The report creation context to use
	 * @param assetId
	 * 		The identifier of the asset that owns the vulnerability
	 * @param vulnerabilityID
	 * 		The natural identifier of the vulnerability
	 * @param port
	 * 		The port on which the vulnerability was detected
	 * @param address
	 * 		The address of the asset
	 * @param protocol
	 * 		The protocol on the vulnerable port
	 * @param status
	 * 		The status of the vulnerability instance on the asset
	 * @param severity
	 * 		The severity of the vulnerability
	 * @param scanType
	 * 		The scan type
	 * @param doc
	 * 		The description for the vulnerability finding
	 * @param lastFound
	 * 		The last-found indicator for the vulnerability
	 * @param scope
	 * 		The scope of the finding
	 */
	void handleVulnListing(ILegacyReportCreationContext	context, long	assetId, VulnerabilityNaturalID vulnerabilityID, short port, IAddress<?> address, String protocol, byte status, int severity, byte scanType, IDocElement doc, byte lastFound, String scope) throws ReportException;
}
