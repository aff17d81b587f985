package com.belbeno.nexpose.credentials.restriction;

import com.belbeno.net.IAddress;
import com.belbeno.util.PatternMatcher;

/**
 * A restriction from a wildcard address.
 *
 */
public class WildcardAddressRestriction extends Restriction
{
    private PatternMatcher m_patternMatcher;

    /**
     * Constructor
     *
     * @param   addressPattern      A specific IP address or a wildcard address pattern
     */
    public WildcardAddressRestriction( String addressPattern )
    {
        super( RestrictionType.WILDCARD_ADDRESS, DataType.ADDRESS );

        if ( addressPattern == null )
            throw new IllegalArgumentException( "The wildcard address must not be null" );

        // '?' and '*' are the wildcard characters given to the matcher. The pattern is stored as
        // given.
        m_patternMatcher = new PatternMatcher( '?', '*', addressPattern );
    }

    /**
     * 
     * @return  The address pattern (e.g. 192.168.1.*)
     */
    public String getAddressPattern()
    {
        return m_patternMatcher.getPattern();
    }

    /**
     * 
     * @return  <code>true</code> if the address uses a wildcard pattern (* or ?) to match addresses
     */
    public boolean hasPattern()
    {
        String addressPattern = getAddressPattern();
        // This checks the raw pattern text only, not whether the rest is a valid address.
        return addressPattern.contains( "?" ) || addressPattern.contains( "*" );
    }

    @Override
    public int hashCode()
    {
        // Hash and equality use the pattern text only, so differently written patterns are unequal
        // even if they match the same addresses.
        return getAddressPattern().hashCode();
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;

        if ( obj == null || getClass() != obj.getClass() )
            return false;

        WildcardAddressRestriction otherRestriction = ( WildcardAddressRestriction ) obj;
        return getAddressPattern().equals( otherRestriction.getAddressPattern() );
    }

    @Override
    public boolean matches( Object instance )
    {
        IAddress address = ( IAddress ) instance;
        // The pattern is matched against the address's toString form, so it must be written the
        // way that form prints.
        return m_patternMatcher.doesMatchPattern( address.toString() );
    }
}
