package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.system.user.User;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Base of the mappers of policy override records. The columns shared by every override are those
 * that the override statements bind: override_id, old_status, new_status, remark, submit_user_id,
 * submit_user_name, submit_time, auth_user_id, auth_user_name, auth_granted_time,
 * auth_expired_time, state (its code) and review_reason.
 *
 * @param <T> the override type
 */
public abstract class BasePolicyOverrideRowMapper<T extends BasePolicyOverride> extends BaseRowMapper<T>
{
    /**
     * The silo of the overrides.
     */
    protected SiloID m_siloID;

    /**
     * Fills the fields that every override has.
     */
    protected void populateBaseOverride(ResultSet resultSet, BasePolicyOverride override) throws SQLException
    {
        override.setPolicyOverrideID(new BasePolicyOverride.PolicyOverrideID(resultSet.getLong("override_id")));
        override.setOldResultType(PolicyCheckResultType.fromPolicyCheckResultStatus(resultSet.getByte("old_status")));
        override.setNewResultType(PolicyCheckResultType.fromPolicyCheckResultStatus(resultSet.getByte("new_status")));
        override.setRemark(resultSet.getString("remark"));
        override.setSubmittedUser(getUser(resultSet, "submit_user_id", "submit_user_name"));
        override.setSubmittedDate(resultSet.getTimestamp("submit_time"));
        override.setApprovedUser(getUser(resultSet, "auth_user_id", "auth_user_name"));
        override.setApprovedDate(resultSet.getTimestamp("auth_granted_time"));
        override.setExpiredDate(resultSet.getTimestamp("auth_expired_time"));
        override.setState(getState(resultSet.getString("state")));
        override.setReviewReason(resultSet.getString("review_reason"));
    }

    /**
     * @return the user of the ID column, with the name of the name column, or null if the ID is null.
     */
    private User getUser(ResultSet resultSet, String idColumn, String nameColumn) throws SQLException
    {
        Integer userID = getInt(resultSet, idColumn);
        if (userID == null)
            return null;
        User user = new User(userID);
        user.setUserName(resultSet.getString(nameColumn));
        return user;
    }

    private static VulnerabilityExceptionState getState(String code)
    {
        if (code == null || code.isEmpty())
            return null;
        for (VulnerabilityExceptionState state : VulnerabilityExceptionState.values())
            if (state.getCode() == code.charAt(0))
                return state;
        throw new IllegalArgumentException("Unknown override state: " + code);
    }
}
