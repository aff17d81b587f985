/*
 * Column mappings for the policy tables. Each constant carries three strings: a message key used
 * as the export label, the column name the front end uses, and the column name used on the back
 * end. The names are only stored and returned, with no sorting logic attached. Names are not
 * unique across constants: POLICY_RULE_NAME and POLICY_RULE_RESULTS_NAME both map to back-end
 * "rule_name", so a lookup by back-end name alone cannot tell them apart.
 */
package com.belbeno.nexpose.nsc.controller;

public enum PolicyColumnMappings implements IColumnMapping {

    POLICY_NAME("policyNameExportName.label", "policyName", "policy_name"),
    POLICY_RULE_NAME("policyRuleNameExportName.label", "policyRuleName", "rule_name"),
    POLICY_RULE_RESULTS_NAME("policyRuleResultsExportName.label", "ruleName", "rule_name"),
    POLICY_RULE_RESULTS_CCE_NAME("policyRuleResultsCCEExportName.label", "cceID", "cce_id"),
    POLICY_RULE_RESULTS_ASSETS_NAME("policyRuleResultsAssetsExportName.label", "assetIP", "asset_ip"),
    POLICY_RULE_RESULTS_OVERRIDE_NAME("policyRuleResultsOverrideExportName.label", "precedingResult", "preceding_result"),
    /**
     * From here on the front-end and back-end names are identical, unlike the
     * camelCase-to-snake_case pairs above.
     */
    POLICY_ASSETS_PASSED("policyAssetsPassed.label", "assetsPassedCount", "assetsPassedCount"),
    POLICY_ASSETS_FAILED("policyAssetsFailed.label", "assetsFailedCount", "assetsFailedCount"),
    POLICY_ASSET_COMPLIANCE_PERCENTAGE("policyAssetCompliance.label", "assetCompliancePercentage", "assetCompliancePercentage"),
    POLICY_RULE_COMPLIANCE_PERCENTAGE("policyRuleCompliance.label", "ruleCompliancePercentage", "ruleCompliancePercentage"),
    POLICY_CATEGORY("policyCategory.label", "policyCategory", "policyCategory"),
    POLICY_SOURCE("policySource.label", "policySource", "policySource");

    private final String m_exportKey;
    private final String m_frontEndColumnName;
    private final String m_backEndColumnName;

    @Deprecated
    public String getExportColumnKey() {
        return m_exportKey;
    }

    @Override
    public String getFrontEndColumnName() {
        return m_frontEndColumnName;
    }

    @Override
    public String getBackEndColumnName() {
        return m_backEndColumnName;
    }

    /**
     * Arguments are positional: export key first, then front-end name, then back-end name, so
     * swapping the last two silently breaks the mapping.
     */
    private PolicyColumnMappings(String exportKey, String frontEndColumnName, String backEndColumnName) {
        m_exportKey = exportKey;
        m_frontEndColumnName = frontEndColumnName;
        m_backEndColumnName = backEndColumnName;
    }
}
