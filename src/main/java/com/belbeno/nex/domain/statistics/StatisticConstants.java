package com.belbeno.nex.domain.statistics;

/**
 * The names of the usage statistics of the console.
 */
public final class StatisticConstants
{
	/**
	 * The statistics of the assets, by the names that they are reported under.
	 */
	public static final class AssetStatisticTypes
	{
		public static final String ASSET_WITH_VULN_RESULTS_COUNT = "assetWithVulnResultsCount";
		public static final String ASSET_WITH_POLICY_RESULTS_COUNT = "assetWithPolicyResultsCount";
		public static final String ASSET_WITH_VULN_OR_POLICY_RESULTS_COUNT = "assetWithVulnOrPolicyResultsCount";
		public static final String IP_COUNT = "ipCount";

		private AssetStatisticTypes()
		{
		}
	}

	/**
	 * The statistics of the scans.
	 */
	public enum ScanStatisticTypes
	{
		SCAN_COUNT,
		WEB_SCAN_COUNT,
		LAST_SCAN_TIME
	}

	private StatisticConstants()
	{
	}
}
