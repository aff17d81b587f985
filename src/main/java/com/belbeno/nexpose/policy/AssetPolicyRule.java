package com.belbeno.nexpose.policy;

import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;

/**
 * A policy rule as evaluated on one asset, with the IP address of the asset.
 */
public class AssetPolicyRule
{
    private final String m_ip;
    private final IdentifiablePolicyRule m_rule;

    public AssetPolicyRule(String ip, IdentifiablePolicyRule rule)
    {
        m_ip = ip;
        m_rule = rule;
    }

    public String getIP()
    {
        return m_ip;
    }

    public IdentifiablePolicyRule getRule()
    {
        return m_rule;
    }
}
