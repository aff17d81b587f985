// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core.model;

/**
 * Stand-in for the host program's group of the system tree: a row of the epo_group table.
 */
public class EPOGroup
{
    private final int m_groupID;

    public EPOGroup(int groupID)
    {
        m_groupID = groupID;
    }

    public int getGroupID()
    {
        return m_groupID;
    }
}
