package com.belbeno.nexpose.report;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;

/**
 * Callback interface for the generation of a vulnerability exception listing.
 * 
 */
public interface IVulnExceptionListingHandler {
	/**
	 * Handle an individual exception entry.
	 * 
	 * @param context
	 * 		The report creation context to use
	 * @param id
	 * 		The identifier of the exception
	 * @param vulnerabilityId
	 * 		The natural identifier of the vulnerability
	 * @param port
	 * 		The port of the exception
	 * @param protocol
	 * 		The protocol of the exception
	 * @param scope
	 * 		The scope of the exception
	 * @param status
	 * 		The current exception status
	 * @param submitter
	 * 		The submitting user
	 * @param reviewer
	 * 		The reviewing user
	 * @param email
	 * 		The e-mail address for the exception
	 * @param submittedTime
	 * 		The time the exception was submitted
	 * @param reason
	 * 		The exception reason
	 * @param updatedTime
	 * 		The time the exception was last updated
	 */
	void handleVulnExceptionListing(ILegacyReportCreationContext context, long id, VulnerabilityNaturalID vulnerabilityId, short port,
			String protocol, byte scope, byte status, String submitter, int reviewer, String email, long submittedTime, byte reason, long updatedTime) throws ReportException;

}
