/*
 * Callback receiving one vulnerability in a remediation listing, with both its natural ID and
 * check ID, name, description, the number of nodes impacted, a node rank and a risk factor byte.
 */
package com.belbeno.nexpose.report;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;

public interface IRemediationVulnListingHandler
{
	public void handleRemediationVulnListing
								(
									ILegacyReportCreationContext context,
									VulnerabilityNaturalID vulnID,
									VulnerabilityCheckID svcID,
									String vulnerabilityName,
									String vulnDescription,
									long nodesImpacted,
									int nodesVulRank,
									byte riskFactor
								) throws ReportException;

}
