/*
 * Schema upgrade 189 for one silo rewrites each 'policy-listing' report filter from a parsed
 * policy identifier to the surrogate ID of the matching cp_policies row. Filters whose policy
 * cannot be found are deleted. Rows are read through an open result set while updates and deletes
 * run on the same connection, each keyed by report ID, filter name and old value. A failure is
 * wrapped in a DBUpgradeException, so one bad row stops the upgrade.
 */
package com.belbeno.nexpose.nsc.database;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.forReport;
import static com.belbeno.nexpose.log.LogUtils.format;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.dao.ScopedPolicySurrogateID;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgradeException;
import com.belbeno.nex.system.db.schema.upgrade.DBUpgradeVersion;
import com.belbeno.nex.system.db.schema.upgrade.IDBSiloUpgrade;
import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Updates the stored report configurations' policy filters.
 */
public class DBUpgrade189 implements IDBSiloUpgrade
{
    /*
     * @see com.belbeno.nex.system.db.schema.upgrade.IDBSiloUpgrade#getVersion()
     */
    @Override
    public DBUpgradeVersion getVersion()
    {
        return new DBUpgradeVersion(189);
    }

    /*
     * @see com.belbeno.nex.system.db.schema.upgrade.IDBSiloUpgrade#upgrade(java.sql.Connection,
     * com.belbeno.nex.system.db.schema.SiloSchema)
     */
    @Override
    public void upgrade(Connection connection, SiloSchema schema) throws DBUpgradeException
    {
        // The silo ID is used only in log messages below.
        final SiloID siloID = schema.getID();

        try (Statement statement = connection.createStatement())
        {
            try (final ResultSet results = statement.executeQuery("SELECT rpt_id, fvalue FROM report_filters WHERE fname = 'policy-listing'"))
            {
                while (results.next())
                {
                    final int reportID = results.getInt("rpt_id");
                    final String policyFilterValue = results.getString("fvalue");

                    // The stored value is parsed into scope, benchmark ID, benchmark version and
                    // policy name, which become the four lookup parameters.
                    final PolicyID policyID = PolicyID.parsePolicyID(policyFilterValue);
                    ScopedPolicySurrogateID surrogateID = null;

                    /*
                     * Attempt to find the new surrogate ID for the policy.
                     */
                    try (PreparedStatement findPolicy = connection.prepareStatement("SELECT policy_scope, policy_id FROM cp_policies WHERE policy_scope = ? AND benchmark_name = ? AND benchmark_version = ? AND policy_name = ?"))
                    {
                        findPolicy.setString(1, policyID.getScope().getShortString());
                        findPolicy.setString(2, policyID.getPolicyBenchmarkID().getID());
                        findPolicy.setString(3, policyID.getPolicyBenchmarkID().getVersion());
                        findPolicy.setString(4, policyID.getID());

                        try (ResultSet findPolicyResults = findPolicy.executeQuery())
                        {
                            // Only the first matching row is used. If there is none, surrogateID
                            // stays null and the filter is deleted instead.
                            if (findPolicyResults.next())
                            {
                                final MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(findPolicyResults.getString("policy_scope"));
                                final long surrogateId = findPolicyResults.getLong("policy_id");

                                // The scope comes from the stored short string and policy_id
                                // becomes the surrogate number. The getString form of this ID
                                // becomes the new filter value.
                                surrogateID = new ScopedPolicySurrogateID(scope, surrogateId);
                            }
                        }
                    }

                    if (surrogateID != null)
                    {
                        /*
                         * The policy was found; update the policy filter with its surrogate ID.
                         */
                        try (PreparedStatement updatePolicyFilter = connection.prepareStatement("UPDATE report_filters SET fvalue = ? WHERE rpt_id = ? AND fname = 'policy-listing' AND fvalue = ?"))
                        {
                            updatePolicyFilter.setString(1, surrogateID.getString());
                            updatePolicyFilter.setInt(2, reportID);
                            updatePolicyFilter.setString(3, policyFilterValue);

                            updatePolicyFilter.executeUpdate();
                        }
                        catch (SQLException e)
                        {
                            // The error is logged with report and silo context and rethrown, so
                            // the outer catch turns it into a DBUpgradeException and the remaining
                            // rows are not processed.
                            DEFAULT_LOGGER.error(format("Unable to successfully update the report filter value \"{}\".", forReport(reportID, (String) siloID.getID())), policyFilterValue);

                            throw e;
                        }
                    }
                    else
                    {
                        /*
                         * No matching policy was found. Remove the policy filter for the report configuration.
                         */
                        DEFAULT_LOGGER.warn(format("Unable to successfully update policy filter value \"{}\". Removing invalid policy filter for report configuration.", forReport(reportID, (String) siloID.getID())), policyFilterValue);

                        // The delete uses the same three-column match, so the report's other
                        // policy filters are kept.
                        try (PreparedStatement updatePolicyFilter = connection.prepareStatement("DELETE FROM report_filters WHERE rpt_id = ? AND fname = 'policy-listing' AND fvalue = ?"))
                        {
                            updatePolicyFilter.setInt(1, reportID);
                            updatePolicyFilter.setString(2, policyFilterValue);
                            updatePolicyFilter.executeUpdate();
                        }
                        catch (SQLException e)
                        {
                            DEFAULT_LOGGER.error(format("Unable to delete the invalid policy filter value for the report configuration: \"{}\".", forReport(reportID, (String) siloID.getID())), policyFilterValue);

                            throw e;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Wraps SQL errors and any runtime exception raised while parsing or looking up a row
            // into the upgrade framework's exception.
            throw new DBUpgradeException(e);
        }
    }
}
