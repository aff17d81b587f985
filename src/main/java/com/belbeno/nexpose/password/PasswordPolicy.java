package com.belbeno.nexpose.password;

/**
 * The password policy of a silo: the length limits, the least number of capitals, digits and
 * special characters a password needs, and the number of days after which it expires (0 for
 * never).
 */
public class PasswordPolicy
{
    private String m_policyName;
    private int m_minimumRequiredLength;
    private int m_maximumRequiredLength;
    private int m_requiredNumberOfCapitals;
    private int m_requiredNumberOfDigits;
    private int m_requiredNumberOfSpecialChars;
    private int m_expirationDays;

    /**
     * @return the name the policy is stored under, or null for a policy not read from storage.
     */
    public String getPolicyName()
    {
        return m_policyName;
    }

    public void setPolicyName(String policyName)
    {
        m_policyName = policyName;
    }

    public int getMinimumRequiredLength()
    {
        return m_minimumRequiredLength;
    }

    public void setMinimumRequiredLength(int minimumRequiredLength)
    {
        m_minimumRequiredLength = minimumRequiredLength;
    }

    public int getMaximumRequiredLength()
    {
        return m_maximumRequiredLength;
    }

    public void setMaximumRequiredLength(int maximumRequiredLength)
    {
        m_maximumRequiredLength = maximumRequiredLength;
    }

    public int getRequiredNumberOfCapitals()
    {
        return m_requiredNumberOfCapitals;
    }

    public void setRequiredNumberOfCapitals(int requiredNumberOfCapitals)
    {
        m_requiredNumberOfCapitals = requiredNumberOfCapitals;
    }

    public int getRequiredNumberOfDigits()
    {
        return m_requiredNumberOfDigits;
    }

    public void setRequiredNumberOfDigits(int requiredNumberOfDigits)
    {
        m_requiredNumberOfDigits = requiredNumberOfDigits;
    }

    public int getRequiredNumberOfSpecialChars()
    {
        return m_requiredNumberOfSpecialChars;
    }

    public void setRequiredNumberOfSpecialChars(int requiredNumberOfSpecialChars)
    {
        m_requiredNumberOfSpecialChars = requiredNumberOfSpecialChars;
    }

    public int getExpirationDays()
    {
        return m_expirationDays;
    }

    public void setExpirationDays(int expirationDays)
    {
        m_expirationDays = expirationDays;
    }
}
