/*
 * Maps a check result override row. The base mapper fills the shared override fields, then this
 * class adds the node ID, the result ID and, when the row has one, the asset policy rule check
 * result ID.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * For mapping a check result override record.
 *
 *
 */
public class PolicyCheckResultOverrideRowMapper extends BasePolicyOverrideRowMapper<PolicyCheckResultOverride>
{
    /**
     * Constructor that will set the silo id.
     *
     * @param siloID the silo ID
     */
    public PolicyCheckResultOverrideRowMapper(SiloID siloID)
    {
        super();
        m_siloID = siloID;
    }

    @Override
    protected PolicyCheckResultOverride processRow(ResultSet resultSet) throws SQLException
    {
        PolicyCheckResultOverride override = new PolicyCheckResultOverride();

        populateBaseOverride(resultSet, override);

        override.setNodeID(new NodeID(resultSet.getLong("node_id")));
        // Sets only the ID, never a summary object. setPolicyCheckResultID throws if result_id is
        // -1, the inferred-result value.
        override.setPolicyCheckResultID(new PolicyCheckResultSummary.PolicyCheckResultID(resultSet.getLong("result_id")));

        // A null from getLong leaves the asset rule result ID unset instead of wrapping a null.
        Long assetPolicyRuleCheckResultID = getLong(resultSet, "asset_policy_rule_check_result_id");
        if (assetPolicyRuleCheckResultID != null)
        {
            override.setAssetPolicyRuleCheckResultID(new PolicyCheckResultSummary.PolicyCheckResultID(assetPolicyRuleCheckResultID));
        }
        return override;
    }

}
