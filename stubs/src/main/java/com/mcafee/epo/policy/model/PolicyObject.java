// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.policy.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the host program's policy: a name and its settings objects.
 */
public class PolicyObject
{
    private final String m_name;
    private final Collection<PolicySettings> m_policySettings;

    public PolicyObject(String name, Collection<PolicySettings> policySettings)
    {
        m_name = name;
        m_policySettings = new ArrayList<>(policySettings);
    }

    @Override
    public String toString()
    {
        return "policy " + m_name + " " + m_policySettings;
    }

    public Collection<PolicySettings> getPolicySettingsList()
    {
        return m_policySettings;
    }
}
