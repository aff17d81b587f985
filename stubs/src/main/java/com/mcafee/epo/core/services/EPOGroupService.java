// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core.services;

import com.mcafee.epo.core.model.EPOGroup;
import com.mcafee.orion.core.auth.OrionUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the host program's system tree groups, read from its epo_group table.
 */
public class EPOGroupService
{
    /**
     * @return the group without a parent, or null when the tree is empty
     */
    public EPOGroup getDirectoryRootNode(OrionUser user, Connection connection) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement(
                "SELECT group_id FROM epo_group WHERE parent_id IS NULL ORDER BY group_id"))
        {
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new EPOGroup(rs.getInt("group_id")) : null;
        }
    }
}
