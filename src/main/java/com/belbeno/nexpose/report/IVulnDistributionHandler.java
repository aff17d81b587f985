package com.belbeno.nexpose.report;

/**
 * Callback interface for the generation of a vulnerability distribution bar chart.
 * 
 */
public interface IVulnDistributionHandler {
	/**
	 * Handle a single vulnerability occurrence in the building of a vulnerability distribution table.
	 * 
	 * @param context
	 * 		The report creation context to use
	 * @param CriticalExposures
	 * 		The number of critical vulnerabilities found
	 * @param ModerateExposures
	 * 		The number of moderately vulnerable hosts
	 * @param SevereExposures
	 * 		The number of severely vulnerable hosts
	 */
	void handleVulnDistribution(ILegacyReportCreationContext	context, int CriticalExposures, int ModerateExposures, int SevereExposures);
}
