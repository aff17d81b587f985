// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core.model;

/**
 * Stand-in for the host program's managed computer: a row of the epo_computer table.
 */
public class EPOComputer
{
    private final int m_nodeID;
    private final String m_agentGUID;

    public EPOComputer(int nodeID, String agentGUID)
    {
        m_nodeID = nodeID;
        m_agentGUID = agentGUID;
    }

    public int getNodeID()
    {
        return m_nodeID;
    }

    /**
     * @return the GUID of the computer's agent, or null where no agent reported
     */
    public String getAgentGUID()
    {
        return m_agentGUID;
    }
}
