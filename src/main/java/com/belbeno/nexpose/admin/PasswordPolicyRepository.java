/*
 * Stores and reads the silo password policy and per-user password expiration times. Each method
 * runs a named SQL statement obtained from getSQL through the inherited m_queryExecutor, binding
 * its values as named parameters.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.password.PasswordExpirationTime;
import com.belbeno.nexpose.password.PasswordExpirationTimeRowMapper;
import com.belbeno.nexpose.password.PasswordPolicy;
import com.belbeno.nexpose.password.PasswordPolicyRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.List;

public class PasswordPolicyRepository extends DatabaseRepository<PasswordPolicyRepository> 
{
    /**
     * Binds the policy name plus six policy values (minimum and maximum length, capital, digit and
     * special-character counts, expiration days) under the names the q_setPasswordPolicy statement
     * expects.
     */
    public void setSiloPasswordPolicy(PasswordPolicy policy, String policyName) 
    {
        m_queryExecutor.update
        (
            getSQL( "q_setPasswordPolicy" ),
            Parameters.params()
                        .set("policyName", policyName)
                        .set("minLength", policy.getMinimumRequiredLength())
                        .set("maxLength", policy.getMaximumRequiredLength())
                        .set("capital", policy.getRequiredNumberOfCapitals())
                        .set("digits", policy.getRequiredNumberOfDigits())
                        .set("specialChars", policy.getRequiredNumberOfSpecialChars())
                        .set("expirationDays", policy.getExpirationDays())
        );
    }    

    public void removeSiloPasswordPolicy() 
    {
        // No parameters are bound, so the statement alone decides which policy rows are removed.
        m_queryExecutor.update( getSQL( "q_removePasswordPolicy" ), Parameters.noParams());
    }
    
    public PasswordPolicy getSiloPasswordPolicy() 
    {
        // This query form takes only a row mapper, and its result is cast to PasswordPolicy.
        return (PasswordPolicy) m_queryExecutor.query
        (
            getSQL( "q_getPasswordPolicy" ), 
            new PasswordPolicyRowMapper()
        );
    }

    public void setPasswordExpirationTime(UserID userID, PasswordExpirationTime passwordExpirationTime) 
    {
        m_queryExecutor.update
        (
            getSQL("q_setPasswordExpirationTime"),
            Parameters.params()
                      .set("userID", userID)
                      .set("expirationTime", passwordExpirationTime.getPasswordExpirationTime())
        );
    }

    public void removePasswordExpirationTime(UserID userID)
    {
        m_queryExecutor.update
        (
                    getSQL( "q_removePasswordExpirationTime" ), 
                    Parameters.params().set("userID", userID)
        );
    }

    public PasswordExpirationTime getPasswordExpirationTime(UserID userID) 
    {
        List<PasswordExpirationTime> list = m_queryExecutor.query
        (
                    getSQL("q_getPasswordExpirationTime"), 
                  Parameters.params().set("userID", userID),
                  new PasswordExpirationTimeRowMapper()
                 );

        // Only the first row is used when several come back.
        if (!list.isEmpty())
        {
            PasswordExpirationTime expires = list.get(0);
            return expires;
        }
        else
        {
            // Return a blank object if there is no record with the supplied user ID in the database
            Long defaultLong = Long.valueOf(0);
            // A user with no stored row gets an expiration time of 0 rather than null, so callers
            // receive an object either way.
            return new PasswordExpirationTime(defaultLong);
        }
    }

    /**
     * Supplies this instance to the DatabaseRepository base, whose type parameter is this class.
     */
    @Override
    protected PasswordPolicyRepository self() 
    {
        return this;
    }

}
