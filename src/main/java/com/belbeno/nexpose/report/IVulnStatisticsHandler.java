package com.belbeno.nexpose.report;

/**
 * Callback interface for the generation of vulnerability statistics listings.
 * 
 */
public interface IVulnStatisticsHandler {
	/**
	 * Handle an individual vulnerability instance.
	 * 
	 * @param context
	 * 		The report creation context to use
	 * @param vulnerabilityTitle
	 * 		The title of the vulnerability
	 * @param valuePercentage
	 * 		The vulnerable percentage
	 * @param exposures
	 * 		The number of hosts that are vulnerable
	 */
	void	handleVulnStatistics(ILegacyReportCreationContext	context, String	vulnerabilityTitle, double valuePercentage, int exposures)	throws	ReportException;
}
