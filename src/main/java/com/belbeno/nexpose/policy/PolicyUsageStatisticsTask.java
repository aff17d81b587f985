/*
 * Gathers policy usage counts from a repository, deletes the previously stored statistics, and
 * stores the new ones, all inside one admin task bound to the default silo. run builds that task,
 * and its body calls the generate, delete and persist steps in that order. Generation merges two
 * count maps and turns every value into a string before it is stored. Each step catches and logs
 * its own exceptions, so a failing query or write does not stop the other steps. Anything that
 * still escapes is logged as a warning and is not thrown out of run.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nexpose.log.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class PolicyUsageStatisticsTask implements Runnable
{
    /**
     * Keys under which the synopsis counts are stored, each paired with one repository count in
     * generatePolicySynopsisUsageStatistics.
     */
    public static final String NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_ROWS = "nexpose.usage.asset.policy.synopsis.rows";
    public static final String NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_DISTINCT_ASSETS = "nexpose.usage.asset.policy.synopsis.distinct_assets";
    public static final String NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_POLICIES_APPLICABLE = "nexpose.usage.asset.policy.synopsis.policies.applicable";
    public static final String NEXPOSE_USAGE_ASSET_POLICY_RULE_SYNOPSIS_ROWS = "nexpose.usage.asset.policy.rule.synopsis.rows";
    public static final String NEXPOSE_USAGE_ASSET_POLICY_RULE_SYNOPSIS_RULE_STATUS_APPLICABLE = "nexpose.usage.asset.policy.rule.synopsis.rule.status.applicable";
    public static final String NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_STATISTICS_DURATION = "nexpose.usage.asset.policy.synopsis.statistics.duration";
    /**
     * Prefix for per-report entries: each key returned by the repository is appended after a dot,
     * so a key "abc" is stored as "nexpose.usage.max.policy.per.policy.report.abc".
     */
    public static final String NEXPOSE_USAGE_MAX_POLICY_PER_POLICY_REPORT = "nexpose.usage.max.policy.per.policy.report";

    /**
     * Must be set through the setter before run; if it is left null, every repository call throws,
     * each step's catch logs it, and nothing is stored.
     */
    private PolicyStatisticsRepository m_policyStatisticsRepository;

    /**
     * Setter for the Policy Statistics Repository
     * @param policyStatisticsRepository - the Policy Statistics Repository
     */
    public void setPolicyStatisticsRepository( PolicyStatisticsRepository policyStatisticsRepository )
    {
        this.m_policyStatisticsRepository = policyStatisticsRepository;
    }

    /**
     * Default run method for Policy Usage Statistics Task
     */
    public void run()
    {
        try
        {
            // The task is named and bound to the default silo ID, and its body holds the whole
            // generate, delete, persist sequence.
            AdminSiloTask task = new AdminSiloTask( "policy-usage-statistics", SiloID.DEFAULT_SILO_ID, () ->
            {
                final long startTime = System.currentTimeMillis();
                LoggerConstants.DEFAULT_LOGGER.info( "Starting policy usage statistics status task." );

                // Queries run before the stored rows are deleted; a query failure yields a partial
                // or empty map instead of an exception, so deletion and persistence still run with
                // whatever was gathered.
                Map<String, String> statistics = generatePolicyUsageStatistics();

                deletePolicyUsageStatistics();

                persistPolicyUsageStatistics( statistics );

                LoggerConstants.DEFAULT_LOGGER.info( LogUtils.format( "Completed policy usage statistics status task.",
                        LogUtils.withTime( startTime ) ) );

                // The body's return value is not used here.
                return null;
            });
            task.runSynchronously();
        }
        catch (Throwable t)
        {
            // Catching Throwable covers errors as well as exceptions, so no failure leaves run; it
            // is only logged as a warning.
            LoggerConstants.DEFAULT_LOGGER.warn( "An error occured while running the policy usage statistics status task.", t );
        }
    }

    /**
     * Generates the policy usage statistics
     *
     * @return the policy usage statistics with their values as strings
     */
    private Map<String, String> generatePolicyUsageStatistics()
    {
        // The synopsis map is a mutable HashMap, so the per-report entries are added into it;
        // their prefixed keys cannot collide with the five synopsis keys.
        Map<String, Integer> usageStatistics = generatePolicySynopsisUsageStatistics();
        usageStatistics.putAll( generateMaxPoliciesPerPolicyReport() );

        // Each Integer count becomes its decimal text, for example 42 becomes "42", because
        // updatePolicyUsageStatistics takes a map of strings.
        Map<String, String> strUsageStatistics = usageStatistics.entrySet().stream().collect(
                Collectors.toMap( Map.Entry::getKey, it -> String.valueOf( it.getValue() ) ) );

        return strUsageStatistics;
    }

    /**
     * Persists the policy usage statistics.
     *
     * @param statistics The policy usage statistics to persist.
     */
    private void persistPolicyUsageStatistics(Map<String, String> statistics)
    {
        try
        {
            LoggerConstants.DEFAULT_LOGGER.debug( "Policy usage report statistics storage: initiated" );

            m_policyStatisticsRepository.updatePolicyUsageStatistics( statistics );

            LoggerConstants.DEFAULT_LOGGER.debug( "Policy usage report statistics storage: completed" );
        }
        catch (Exception e)
        {

            // A failed write is only logged, so run still logs completion, and the delete that ran
            // before it is not undone.
            LoggerConstants.DEFAULT_LOGGER.error( "Error occurred while attempting to update policy usage statistics", e );
        }
    }

    /**
     * Reports row/count statistics for policy usage tables
     */
    private Map<String, Integer> generatePolicySynopsisUsageStatistics()
    {
        Map<String, Integer> usageStatistics = new HashMap<>();
        // All five queries share one try: if one throws, the later ones are skipped and only the
        // counts already put are returned.
        try
        {
            usageStatistics.put( NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_ROWS, m_policyStatisticsRepository.getAssetPolicySynopsisCount() );
            usageStatistics.put( NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_DISTINCT_ASSETS, m_policyStatisticsRepository.getAssetPolicySynopsisDistinctAssets() );
            usageStatistics.put( NEXPOSE_USAGE_ASSET_POLICY_SYNOPSIS_POLICIES_APPLICABLE, m_policyStatisticsRepository.getAssetPolicySynopsisRulesApplicable() );

            usageStatistics.put( NEXPOSE_USAGE_ASSET_POLICY_RULE_SYNOPSIS_ROWS, m_policyStatisticsRepository.getAssetPolicyRuleSynopsisCount() );
            usageStatistics.put( NEXPOSE_USAGE_ASSET_POLICY_RULE_SYNOPSIS_RULE_STATUS_APPLICABLE, m_policyStatisticsRepository.getAssetPolicySynopsisRuleStatusApplicable() );
        }
        catch (Exception e)
        {
            LoggerConstants.DEFAULT_LOGGER.error( "Error occurred while attempting to query asset policy synopsis usage statistics", e );
        }
        return usageStatistics;
    }

    /**
     * Deletes the current policy usage statistics to be updated.
     */
    private void deletePolicyUsageStatistics()
    {
        try
        {
            LoggerConstants.DEFAULT_LOGGER.debug( "Deleting policy usage statistics" );
            m_policyStatisticsRepository.deletePolicyUsageStatistics();
        }
        catch (Exception e)
        {
            // A failed delete is only logged, and persisting the new values still follows.
            LoggerConstants.DEFAULT_LOGGER.error( "Error occurred while attempting to delete policy usage statistics", e );
        }
    }

    /**
     * Queries for and formats results for max policies per policy report
     * @return - result map of policy usage statistics for max policies per policy report
     */
    private Map<String, Integer> generateMaxPoliciesPerPolicyReport()
    {
        Map<String, Integer> usageStatistics = new HashMap<>();
        try
        {
            Map<String, Integer> maxPoliciesPerResult = m_policyStatisticsRepository.getMaxPoliciesPerPolicyReport();
            // A null map from the repository throws here and is caught below, which gives an empty
            // result.
            for ( Map.Entry<String, Integer> entry : maxPoliciesPerResult.entrySet() )
            {
                usageStatistics.put( NEXPOSE_USAGE_MAX_POLICY_PER_POLICY_REPORT + "." + entry.getKey(), entry.getValue() );
            }
        }
        catch (Exception e)
        {
            // Entries copied before a failure stay in the returned map.
            LoggerConstants.DEFAULT_LOGGER.error( "Error occurred while attempting to query max policy per policy report usage statistics", e );
        }
        return usageStatistics;
    }
}
