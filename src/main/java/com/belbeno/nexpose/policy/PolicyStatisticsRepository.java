/*
 * Reads policy usage counts and statistics from the database by running named SQL statements,
 * fetched with getSQL, through the inherited m_queryExecutor, and writes the statistics back. Most
 * methods run one parameterless count query each. The map-returning readers pre-fill defaults so
 * that keys with no matching row still appear. The statistics are written in two separate calls:
 * deletePolicyUsageStatistics removes the stored values and updatePolicyUsageStatistics
 * batch-inserts the supplied ones.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.lang.Collections;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.report.BuiltinReportTemplates;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;

public class PolicyStatisticsRepository extends DatabaseRepository<PolicyStatisticsRepository>
{
  /**
   * Supplies the concrete type for DatabaseRepository's self-typed generic parameter.
   */
  @Override
  protected PolicyStatisticsRepository self()
  {
    return this;
  }

  public int getCustomCategoryCount()
  {
    // The Integer result is auto-unboxed to int, so a null from the query would throw
    // NullPointerException. The same holds for the other queryForObject counts below.
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomCategoryCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomBenchmarkCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomBenchmarkCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomPolicyCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomPolicyCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomGroupCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomGroupCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomRuleCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomRuleCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomRuleCCECount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomRuleCCECount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomCheckCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomCheckCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomCheckValueCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomCheckValueCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomCheckValueSelectorCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomCheckValueSelectorCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomPolicyScansCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomPolicyScanCount" ), Parameters.noParams(), Integer.class );
  }

  public int getCustomPolicyResultsCount()
  {
    return m_queryExecutor.queryForObject( getSQL( "q_getCustomPolicyResultsCount" ), Parameters.noParams(), Integer.class );
  }

  public Map<String, Integer> getPolicyReportCount()
  {
    // Each listed template ID starts at 0 so that templates with no report rows still appear in
    // the result.
    List<String> templateIDs = Collections.listOf(
      "rule-breakdown-summary",
      "policy-details",
      "top-policy-remediations",
      "top-policy-remediations-with-details");

    // The ID list is bound as the named collection parameter templateIDs.
    return m_queryExecutor.query( getSQL( "q_getPolicyReportCount" ), Parameters.params().setCollection( "templateIDs", templateIDs ),
      (ResultSetExtractor<Map<String, Integer>>) rs -> {
        Map<String, Integer> counts = new HashMap<>();
        for (String id : templateIDs)
          counts.put(id, 0);
        while (rs.next())
        {
          // A row whose ID is not in the list is added as a new key, and a repeated ID keeps its
          // last count.
          counts.put( rs.getString( "rtmpl_id" ), rs.getInt( "count" ) );
        }
        return counts;
      } );
  }

  public Map<String, String> getPolicyUsageStatistics()
  {
    // Every name starts at "0". The last four names append a report template ID to a common
    // prefix.
    String[] names = new String[]
                              {
                                "nexpose.usage.asset.policy.synopsis.rows",
                                "nexpose.usage.asset.policy.synopsis.distinct_assets",
                                "nexpose.usage.asset.policy.synopsis.policies.applicable",
                                "nexpose.usage.asset.policy.rule.synopsis.rows",
                                "nexpose.usage.asset.policy.rule.synopsis.rule.status.applicable",
                                "nexpose.usage.max.policy.per.policy.report."+BuiltinReportTemplates.RULE_BREAKDOWN_SUMMARY_ID.getID(),
                                "nexpose.usage.max.policy.per.policy.report."+BuiltinReportTemplates.POLICY_DETAILS_ID.getID(),
                                "nexpose.usage.max.policy.per.policy.report."+BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID.getID(),
                                "nexpose.usage.max.policy.per.policy.report."+BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID.getID()
                              };

    return m_queryExecutor.<Map<String, String>>query( getSQL( "q_getPolicyUsageStatistics" ), Parameters.noParams(),
      (ResultSetExtractor<Map<String, String>>) rs -> {
        Map<String, String> statistics = new HashMap<>();
        for (String name : names)
        {
          statistics.put(name, "0");
        }

        // Rows with a null name or value are skipped, leaving the default "0". Names outside the
        // list are added as they come.
        String name = null, value = null;
        while (rs.next())
        {
          name = rs.getString( "name" );
          value = rs.getString( "val" );
          if (name != null && value != null)
            statistics.put(name, value);
        }

        return statistics;
      } );
  }

  public int getAssetPolicySynopsisCount()
  {
    return m_queryExecutor.getInteger(getSQL( "q_getAssetPolicySynopsisCount" ), Parameters.noParams());
  }

  public int getAssetPolicySynopsisDistinctAssets()
  {
    return m_queryExecutor.getInteger(getSQL( "q_getAssetPolicySynopsisDistinctAssets" ), Parameters.noParams() );
  }

  public int getAssetPolicySynopsisRulesApplicable()
  {
    return m_queryExecutor.getInteger( getSQL( "q_getAssetPolicySynopsisRulesApplicable" ), Parameters.noParams());
  }

  public int getAssetPolicyRuleSynopsisCount()
  {
    return m_queryExecutor.getInteger(getSQL( "q_getAssetPolicyRuleSynopsisCount" ), Parameters.noParams());
  }

  public int getAssetPolicySynopsisRuleStatusApplicable()
  {
    return m_queryExecutor.getInteger(getSQL( "q_getAssetPolicySynopsisRuleStatusApplicable" ), Parameters.noParams());
  }

  /**
   * The callback runs once per row and fills a map that the lambda captures. Unlike
   * getPolicyReportCount, templates without a row are absent from the result rather than set to 0.
   */
  public Map<String, Integer> getMaxPoliciesPerPolicyReport()
  {
    final HashMap<String, Integer> uccReportMaxPoliciesMap = new HashMap<String, Integer>();
    List<String> reportTemplateIDs = Arrays.asList(
      BuiltinReportTemplates.RULE_BREAKDOWN_SUMMARY_ID.getID(),
      BuiltinReportTemplates.POLICY_DETAILS_ID.getID(),
      BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_ID.getID(),
      BuiltinReportTemplates.TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID.getID());
    m_queryExecutor.query( getSQL( "q_getMaxPoliciesPerPolicyReport" ), Parameters.params().setArray( "templateIDs", reportTemplateIDs ),
      (RowCallbackHandler) rs -> {
        uccReportMaxPoliciesMap.put(rs.getString("rtmpl_id"), rs.getInt("maxPoliciesReportValue"));
      } );
    return uccReportMaxPoliciesMap;
  }

  public void deletePolicyUsageStatistics()
  {
    m_queryExecutor.update(getSQL( "q_deletePolicyUsageStatistics" ), Parameters.noParams());
  }

  /**
   * Each entry becomes one parameter set for a single batch insert. A null key or value throws
   * NullPointerException while the batch is being built, before anything is written.
   */
  public void updatePolicyUsageStatistics(Map<String, String> updates)
  {
    List<Parameters> values = new ArrayList<>();
    for (Map.Entry<String,String> entry : updates.entrySet())
    {
      values.add( Parameters.params().set( "name", Objects.requireNonNull(entry.getKey()) ).set( "val", Objects.requireNonNull(entry.getValue()) ));
    }
    m_queryExecutor.batchUpdate(getSQL( "q_createPolicyUsageStatistics" ), values);
  }

}
