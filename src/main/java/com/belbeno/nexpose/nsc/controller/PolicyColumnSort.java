/*
 * Default sort settings persisted per user for each policy table, keyed by a table name. Each
 * default is a comma-separated list of "column:value" pairs with the value 1 or -1. The strings
 * are returned exactly as written, so spacing and column spelling are kept; for example,
 * POLICY_RESULT_SUMMARY includes "primary ip:1" with a space in it.
 */
package com.belbeno.nexpose.nsc.controller;

/**
 * The instance names for the persisted settings on the user. 
 */ 
public enum PolicyColumnSort implements IColumnSort {
    
    ALL_POLICIES("all-policies", "policyname:-1, primary_ip:1, os_desc:1"),
    ALL_POLICY_RULES("all-policy-rules", "policyRuleName:-1, primary_ip:1, os_desc:1"),
    ALL_POLICY_RULE_RESULTS_CCE("all-policy-rule-results-cce", "cceID:-1, primary_ip:1, os_desc:1"),
    ALL_POLICY_RULE_RESULTS_ASSETS("all-policy-rule-results-assets", "assetID:-1, primary_ip:1, os_desc:1"),
    ALL_POLICY_RULE_RESULTS_OVERRIDE("all-policy-rule-results-override", "precedingResult:-1, primary_ip:1, os_desc:1"),
    
    ALL_POLICY_RULE_RESULTS("all-policy-rule-results", "rulename:-1, primary_ip:1, os_desc:1"),
    POLICY_RESULT_SUMMARY("policy-result-summary", "policyCompliance:-1, primary ip:1, os_desc:1"),
    /**
     * Unlike the other entries, this default has only two columns and no primary_ip or os_desc
     * term.
     */
    POLICY_LISTING("policy-listing", "policy_name:1, policy_category:-1"),
    POLICY_ASSET_LISTING("policy-asset-listing", "assetID:-1, primary_ip:1,os_desc:1"),
    POLICY_RULE_LISTING("policy-rule-listing", "ruleName:-1, primary_ip:1,os_desc:1");
    
    private final String m_tableName;
    private final String m_defaultColumns;

    @Override
    public String getTableName() {
        return m_tableName;
    }

    @Override
    public String getDefaultColumnSort() {
        return m_defaultColumns;
    }

    private PolicyColumnSort(final String tableName, final String defaultColumns) {
        m_tableName = tableName;
        m_defaultColumns = defaultColumns;
    }

}
