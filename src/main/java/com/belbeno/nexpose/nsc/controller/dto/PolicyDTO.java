package com.belbeno.nexpose.nsc.controller.dto;

/**
 * The overview of a policy category on an asset: the policy, the category, the benchmark and its version, and the time or state of the asset's last scan.
 */
public class PolicyDTO
{
    private final String m_policyName;
    private final String m_policyCategory;
    private final String m_benchmarkID;
    private final String m_benchmarkVersion;
    private final String m_lastScan;

    public PolicyDTO(String policyName, String policyCategory, String benchmarkID, String benchmarkVersion, String lastScan)
    {
        m_policyName = policyName;
        m_policyCategory = policyCategory;
        m_benchmarkID = benchmarkID;
        m_benchmarkVersion = benchmarkVersion;
        m_lastScan = lastScan;
    }

    public String getPolicyName()
    {
        return m_policyName;
    }

    public String getPolicyCategory()
    {
        return m_policyCategory;
    }

    public String getBenchmarkID()
    {
        return m_benchmarkID;
    }

    public String getBenchmarkVersion()
    {
        return m_benchmarkVersion;
    }

    public String getLastScan()
    {
        return m_lastScan;
    }
}
