package com.belbeno.nexpose.password;

/**
 * The time a user's password expires, in milliseconds since the epoch; 0 or null when it does not.
 */
public class PasswordExpirationTime
{
    private final Long m_passwordExpirationTime;

    public PasswordExpirationTime(Long passwordExpirationTime)
    {
        m_passwordExpirationTime = passwordExpirationTime;
    }

    public Long getPasswordExpirationTime()
    {
        return m_passwordExpirationTime;
    }
}
