// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.core.services;

import com.mcafee.epo.core.EpoValidateException;
import com.mcafee.epo.core.model.EPOComputer;
import com.mcafee.epo.core.model.EPOComputerProperties;
import com.mcafee.epo.core.model.EPOGroup;
import com.mcafee.orion.core.auth.OrionUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the host program's managed computers, read from its epo_computer and
 * epo_computer_properties tables.
 */
public class EPOComputerService
{
    private static final String CHILD_COMPUTERS = "SELECT node_id, agent_guid FROM epo_computer WHERE group_id = ? ORDER BY node_id";

    private static final String DESCENDANT_COMPUTERS = "WITH RECURSIVE tree(group_id) AS (SELECT CAST(? AS INTEGER)"
        + " UNION ALL SELECT g.group_id FROM epo_group g JOIN tree t ON g.parent_id = t.group_id)"
        + " SELECT node_id, agent_guid FROM epo_computer WHERE group_id IN (SELECT group_id FROM tree) ORDER BY node_id";

    /**
     * @param recursive whether the computers of the group's subgroups, at any depth, are included
     */
    public Collection<EPOComputer> getChildComputers(Connection connection, OrionUser user, EPOGroup group, boolean recursive)
            throws SQLException, EpoValidateException
    {
        if (group == null)
            throw new EpoValidateException("A group is required");
        Collection<EPOComputer> computers = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(recursive ? DESCENDANT_COMPUTERS : CHILD_COMPUTERS))
        {
            ps.setInt(1, group.getGroupID());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                computers.add(new EPOComputer(rs.getInt("node_id"), rs.getString("agent_guid")));
        }
        return computers;
    }

    /**
     * @return the computer's properties, or null when it has none
     */
    public EPOComputerProperties getComputerProperties(Connection connection, OrionUser user, int nodeID) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement("SELECT computer_name, ip_host_name, ip_address, net_address, tenant_id"
                + " FROM epo_computer_properties WHERE node_id = ?"))
        {
            ps.setInt(1, nodeID);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new EPOComputerProperties(rs.getString("computer_name"), rs.getString("ip_host_name"),
                rs.getString("ip_address"), rs.getString("net_address"), rs.getInt("tenant_id")) : null;
        }
    }

    /**
     * @return the computer whose agent has that GUID, or null
     */
    public EPOComputer getByAgentGUID(Connection connection, OrionUser user, String agentGUID) throws SQLException
    {
        try (PreparedStatement ps = connection.prepareStatement("SELECT node_id, agent_guid FROM epo_computer WHERE agent_guid = ?"))
        {
            ps.setString(1, agentGUID);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? new EPOComputer(rs.getInt("node_id"), rs.getString("agent_guid")) : null;
        }
    }
}
