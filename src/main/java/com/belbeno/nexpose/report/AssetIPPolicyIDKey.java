/*
 * Holds an asset IP string and a policy ID string as one immutable key, with equality and hashing
 * over both fields, so the pair can key hash-based maps and sets.
 */
package com.belbeno.nexpose.report;

/**
 * Key object which combines asset IP and policy ID.
 */
public class AssetIPPolicyIDKey
{
    private final String m_assetIP;
    private final String m_policyID;

    
    public AssetIPPolicyIDKey(String assetIP, String policyID)
    {
        super();

        m_assetIP = assetIP;
        m_policyID = policyID;
    }



    /**
     * @return the assetIP
     */
    public String getAssetIP()
    {
        return m_assetIP;
    }



    /**
     * @return the policyID
     */
    public String getPolicyID()
    {
        return m_policyID;
    }


    
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Comparing exact classes means an instance of a subclass never equals this class, even
        // when both fields match.
        if (getClass() != obj.getClass()) return false;
        AssetIPPolicyIDKey other = (AssetIPPolicyIDKey) obj;
        // A null field equals only another null field, so null IPs or policy IDs still compare
        // consistently.
        if (m_assetIP == null)
        {
            if (other.m_assetIP != null) return false;
        }
        else if (!m_assetIP.equals(other.m_assetIP)) return false;
        if (m_policyID == null)
        {
            if (other.m_policyID != null) return false;
        }
        else if (!m_policyID.equals(other.m_policyID)) return false;
        return true;
    }



    @Override
    public int hashCode()
    {
        final int prime = 31;
        // With both fields null, result is 31 * (31 * 1 + 0) + 0 = 961.
        int result = 1;
        result = prime * result + ((m_assetIP == null) ? 0 : m_assetIP.hashCode());
        result = prime * result + ((m_policyID == null) ? 0 : m_policyID.hashCode());
        return result;
    }
}
