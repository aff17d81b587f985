// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.policy.services;

import com.mcafee.epo.policy.model.PolicySettings;
import com.mcafee.orion.core.auth.OrionUser;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the host program's policy store: each setting is a row of its epo_policy_setting
 * table, keyed by the settings object's id, the section and the setting's name.
 */
public class PolicyObjectService
{
    /**
     * @param forUpdate whether the rows stay locked until the connection's transaction ends
     * @return the settings object, or null where no setting has that id
     */
    public PolicySettings getPolicySettingsById(Connection connection, OrionUser user, int id, boolean forUpdate) throws SQLException
    {
        PolicySettings settings = null;
        try (PreparedStatement ps = connection.prepareStatement("SELECT section_name, setting_name, setting_value"
                + " FROM epo_policy_setting WHERE settings_id = ? ORDER BY section_name, setting_name" + (forUpdate ? " FOR UPDATE" : "")))
        {
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                if (settings == null)
                    settings = new PolicySettings(id);
                settings.addSetting(rs.getString(1), rs.getString(2), rs.getString(3));
            }
        }
        return settings;
    }

    /**
     * Writes every setting of the object.
     *
     * @param replace whether the stored settings of that id that the object lacks are removed
     * @param commit whether the connection's transaction is committed here; else the caller commits
     */
    public void savePolicySettings(Connection connection, OrionUser user, PolicySettings settings, boolean replace, boolean commit)
            throws SQLException
    {
        String delete = "DELETE FROM epo_policy_setting WHERE settings_id = ?" + (replace ? "" : " AND section_name = ? AND setting_name = ?");
        try (PreparedStatement deletion = connection.prepareStatement(delete);
             PreparedStatement insertion = connection.prepareStatement("INSERT INTO epo_policy_setting"
                 + " (settings_id, section_name, setting_name, setting_value) VALUES (?, ?, ?, ?)"))
        {
            deletion.setInt(1, settings.getId());
            if (replace)
                deletion.executeUpdate();
            for (String section : settings.getSectionNameSet())
            {
                for (String name : settings.getSettingNamesForSection(section))
                {
                    if (!replace)
                    {
                        deletion.setString(2, section);
                        deletion.setString(3, name);
                        deletion.executeUpdate();
                    }
                    insertion.setInt(1, settings.getId());
                    insertion.setString(2, section);
                    insertion.setString(3, name);
                    insertion.setString(4, settings.getSetting(section, name));
                    insertion.executeUpdate();
                }
            }
        }
        if (commit)
            connection.commit();
    }
}
