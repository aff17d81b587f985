/*
 * Maps XCCDF rule result names to constants that record whether a result counts toward a score and
 * whether it counts as a failure. FAIL, ERROR and UNKNOWN are both scorable and failures. PASS and
 * FIXED are scorable but are not failures, and the other four are neither. getResultTypeFromName
 * looks up a constant by its lower-case display name.
 */
package com.belbeno.nexpose.policy;

/**
 * Defines the possible XCCDF Policy Rule Result Types
 */
public enum PolicyXCCDFRuleResultType
{
    PASS( "pass", true, false ),
    FAIL( "fail", true, true ),
    ERROR( "error", true, true ),
    UNKNOWN( "unknown", true, true ),
    NOT_APPLICABLE( "notapplicable", false, false ),
    NOT_CHECKED( "notchecked", false, false ),
    NOT_SELECTED( "notselected", false, false ),
    INFORMATIONAL( "informational", false, false ),
    FIXED( "fixed", true, false );

    private final String m_name;

    private final boolean m_isScorable;
    private final boolean m_isFailure;

    public String getDisplayName()
    {
        return m_name;
    }

    public boolean isScorable()
    {
        return m_isScorable;
    }

    public boolean isFailure()
    {
        return m_isFailure;
    }

    /**
     * Returns a sanitized result type matched from a String name
     *
     * @param resultTypeName - value of the result type stored as a String
     * @return - sanitized PolicyXCCDFRule based on it's String value
     */
    public static PolicyXCCDFRuleResultType getResultTypeFromName( String resultTypeName )
    {
        if ( resultTypeName == null )
        {
            throw new IllegalArgumentException( "The Result Type name cannot be null" );
        }

        PolicyXCCDFRuleResultType resultType = null;
        // A linear scan compares display names without regard to case, so "NotApplicable" gives
        // NOT_APPLICABLE, while "not_applicable" matches nothing and throws below.
        for ( PolicyXCCDFRuleResultType type : PolicyXCCDFRuleResultType.values() )
        {
            if ( type.getDisplayName().equalsIgnoreCase( resultTypeName ) )
            {
                resultType = type;
                break;
            }
        }

        if ( resultType == null )
        {
            throw new IllegalArgumentException( "Unknown XCCDF Rule Result Type: " + resultTypeName );
        }

        return resultType;
    }

    PolicyXCCDFRuleResultType( String resultTypeString, boolean isScorable, boolean isFailure )
    {
        this.m_name = resultTypeString;
        this.m_isScorable = isScorable;
        this.m_isFailure = isFailure;
    }
}
