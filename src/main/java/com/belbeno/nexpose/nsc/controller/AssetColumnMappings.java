package com.belbeno.nexpose.nsc.controller;

/**
 * This enum maps the frontend and export keys for the back end SQL columns for assets
 */
public enum AssetColumnMappings implements IColumnMapping
{
    /**
     * Each constant takes, in order, the export message key, the key the front end uses for the
     * column (the asset's property name), and the sort name that the asset row mapper resolves to
     * its SQL column.
     */
    ASSET_IP("assetIPAddressExportName.label", "assetIP", "primary_ip"),
    ASSET_NAME("assetNameExportName.label", "assetName", "primary_name"),
    ASSET_OS_NAME("assetOSNameExportName.label", "assetOSName", "os_desc"),
    CPE("assetCPEExportName.label", "assetCPEName", "asset_cpe_name"),
    SITE_NAME("siteNameExportName.label", "siteName", "site_name"),
    EXPLOIT_COUNT("assetExploitCountExportName.label", "exploitCount", "expl_cnt"),
    MALWARE_COUNT("assetMalwareCountExportName.label", "malwareCount", "mal_cnt"),
    VULN_COUNT("assetVulnCountExportName.label", "vulnCount", "vuln_count"),
    RISK_SCORE("assetRiskScoreExportName.label", "riskScore", "riskscore"),
    LAST_SCAN_DATE("assetLastScanDateExportName.label", "lastScanDate", "end_time"),
    ASSET_ASSESSED("assetAssessedExportName.label", "assessed", "assessment_status"),
    PRODUCT("assetProductExportName.label", "productName", "product"),
    PORT("assetPortExportName.label", "port", "ep_port"),
    ASSET_RESULT_COMPLIANCE("assetResultComplianceExportName.label", "policyComplianceResult", "policy_compliance_result"),
    ASSET_COMPLIANCE("assetComplianceExportName.label", "policyCompliance", "policy_compliance");

    private final String m_exportKey;
    private final String m_frontEndColumnName;
    private final String m_backEndColumnName;

    /**
     * Returns the first constructor argument, the export message key.
     */
    @Deprecated
    public String getExportColumnKey()
    {
        return m_exportKey;
    }

    @Override
    public String getFrontEndColumnName()
    {
        return m_frontEndColumnName;
    }

    @Override
    public String getBackEndColumnName()
    {
        return m_backEndColumnName;
    }

    AssetColumnMappings(String exportKey, String frontEndColumnName, String backEndColumnName)
    {
        m_exportKey = exportKey;
        m_frontEndColumnName = frontEndColumnName;
        m_backEndColumnName = backEndColumnName;
    }
}
