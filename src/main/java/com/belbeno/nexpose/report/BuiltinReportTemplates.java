/*
 * Holds one fixed report template identifier per built-in template, each built from a constant
 * string key when the class is first loaded. Callers use these shared constants instead of
 * repeating the key strings.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nex.nsc.report.ReportTemplateID;

/**
 * Declared final with only a private constructor, so it cannot be subclassed or instantiated and
 * serves only as a holder for static constants.
 */
public final class BuiltinReportTemplates
{
    /**
     * Each key is a distinct lowercase, hyphen-separated string passed to ReportTemplateID, so
     * editing one changes the value every reference to that constant receives.
     */
    public static final ReportTemplateID BASIC_VULNERABILITY_CHECK_DATA_TEMPLATE_ID = new ReportTemplateID("basic-vulnerability-check-results");
    public static final ReportTemplateID EXECUTIVE_OVERVIEW_TEMPLATE_ID            = new ReportTemplateID("executive-overview");
    public static final ReportTemplateID AUDIT_REPORT_TEMPLATE_ID                  = new ReportTemplateID("audit-report");
    public static final ReportTemplateID TOP_RISKIEST_ASSETS_ID                    = new ReportTemplateID("top-riskiest-assets");
    public static final ReportTemplateID TOP_VULNERABLE_ASSETS_ID                  = new ReportTemplateID("top-vulnerable-assets");
    public static final ReportTemplateID PRIORITIZED_REMEDIATIONS_ID               = new ReportTemplateID("prioritized-remediations");
    public static final ReportTemplateID PRIORITIZED_REMEDIATIONS_WITH_DETAILS_ID  = new ReportTemplateID("prioritized-remediations-with-details");
    public static final ReportTemplateID VULNERABILITY_TRENDS_ID                   = new ReportTemplateID("vulnerability-trends");
    public static final ReportTemplateID POLICY_SUMMARY_ID                         = new ReportTemplateID("policy-summary");
    public static final ReportTemplateID RULE_BREAKDOWN_SUMMARY_ID                 = new ReportTemplateID("rule-breakdown-summary");
    public static final ReportTemplateID POLICY_DETAILS_ID                         = new ReportTemplateID("policy-details");
    public static final ReportTemplateID TOP_POLICY_REMEDIATIONS_ID                = new ReportTemplateID("top-policy-remediations");
    public static final ReportTemplateID TOP_POLICY_REMEDIATIONS_WITH_DETAILS_ID   = new ReportTemplateID("top-policy-remediations-with-details");
    public static final ReportTemplateID RISK_SCORECARD_ID                         = new ReportTemplateID("risk-scorecard");
    /**
     * These two keys carry an r7- prefix that the others lack, so the key text is not simply the
     * field name in lowercase.
     */
    public static final ReportTemplateID DISCOVERED_ASSETS_ID                      = new ReportTemplateID("r7-discovered-assets");
    public static final ReportTemplateID VULNERABILITY_EXCEPTIONS_ID               = new ReportTemplateID("r7-vulnerability-exceptions");

    /**
     * Private so that no instance is ever created.
     */
    private BuiltinReportTemplates()
    {
    }
}
