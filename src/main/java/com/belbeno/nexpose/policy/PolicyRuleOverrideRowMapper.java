/*
 * Maps one result-set row to a PolicyRuleOverride. The fields shared by all overrides are filled
 * by the inherited populateBaseOverride, and the row's device_id becomes the override's asset ID
 * only when it is positive. The silo ID is required at construction and kept in the inherited
 * m_siloID.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.AssetID;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row mapper used for mapping a Policy Rule Override
 */
public class PolicyRuleOverrideRowMapper extends BasePolicyOverrideRowMapper<PolicyRuleOverride>
{
    /**
     * A null silo ID is rejected with IllegalArgumentException.
     */
    public PolicyRuleOverrideRowMapper(SiloID siloID)
    {
        if (siloID == null)
        {
            throw new IllegalArgumentException("The silo ID parameter cannot be null");
        }

        m_siloID = siloID;
    }

    @Override
    protected PolicyRuleOverride processRow(ResultSet resultSet) throws SQLException
    {
        // Optional asset ID
        long assetIDLong = resultSet.getLong("device_id");
        // JDBC getLong returns 0 for SQL NULL, so a missing device_id and any value of 0 or less
        // both leave the asset unset. For example, 42 gives AssetID(42), while NULL reads as 0 and
        // gives no asset.
        AssetID assetID = (assetIDLong > 0 ? new AssetID(assetIDLong) : null);

        // Override information
        PolicyRuleOverride override = new PolicyRuleOverride();
        populateBaseOverride(resultSet, override);
        if (assetID != null)
        {
            // The override receives its own AssetID, built from the first one's ID cast to Long.
            override.setAssetID(new AssetID((Long) assetID.getID()));
        }

        return override;
    }
}
