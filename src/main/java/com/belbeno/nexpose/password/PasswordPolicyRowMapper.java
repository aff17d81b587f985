package com.belbeno.nexpose.password;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Reads the silo's password policy from the first row of the result, or null when the silo has
 * none.
 */
public class PasswordPolicyRowMapper implements ResultSetExtractor<PasswordPolicy>
{
    @Override
    public PasswordPolicy extractData(ResultSet rs) throws SQLException
    {
        if (!rs.next())
            return null;

        PasswordPolicy policy = new PasswordPolicy();
        policy.setPolicyName(rs.getString("policy_name"));
        policy.setMinimumRequiredLength(rs.getInt("min_length"));
        policy.setMaximumRequiredLength(rs.getInt("max_length"));
        policy.setRequiredNumberOfCapitals(rs.getInt("capitals"));
        policy.setRequiredNumberOfDigits(rs.getInt("digits"));
        policy.setRequiredNumberOfSpecialChars(rs.getInt("special_chars"));
        policy.setExpirationDays(rs.getInt("expiration_days"));
        return policy;
    }
}
