package com.belbeno.nexpose.credentials.restriction;

import com.belbeno.net.AddressRange;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;

import java.util.Objects;

/**
 * This restriction asserts that an IP address belongs to the configured range of IP addresses
 *
 */
public class IPAddressRangeRestriction extends Restriction
{
    private AddressRange<IPAddress> m_addressRange;

    /**
     * Contructor
     *
     * @param   range   An address range in String format either as CIDR (e.g. 192.168.1.1/24) or range (e.g. 192.168.1.1-192.168.1.254)
     *
     */
    public IPAddressRangeRestriction( String range ) throws InvalidAddressException
    {
        super( RestrictionType.IP_ADDRESS_RANGE, DataType.ADDRESS );

        if ( range == null )
            throw new IllegalArgumentException( "The range must not be null" );

        try
        {
            // This parse handles CIDR or start-end forms. A bare address fails here and is retried
            // below.
            m_addressRange = NetUtils.parseRange( range );
        }
        catch ( InvalidAddressException unhandled )
        {
            // The range constructor was unable to handle the range. If it's a single IP address, parse it into a range
            // that suits.
            try
            {
                if ( NetUtils.isValidIPAddress( range ) )
                    m_addressRange = NetUtils.parseRange( range + "-" + range);
                else
                    throw unhandled;
            }
            catch ( InvalidAddressException ignored )
            {
                // Throw the original exception
                throw unhandled;
            }
        }
    }

    /**
     * Constructor
     *
     * @param   addressRange    The address range
     */
    public IPAddressRangeRestriction( AddressRange<IPAddress> addressRange )
    {
        super( RestrictionType.IP_ADDRESS_RANGE, DataType.ADDRESS );

        if ( addressRange == null )
            throw new IllegalArgumentException( "The range must not be null" );

        m_addressRange = addressRange;
    }

    /**
     * @return The IP address range
     */
    public AddressRange<IPAddress> getAddressRange()
    {
        return m_addressRange;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality follow the range. The type is the same for every instance of this
        // class.
        return Objects.hash( getType(), m_addressRange );
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;

        if ( obj == null || getClass() != obj.getClass() )
            return false;

        IPAddressRangeRestriction otherRestriction = ( IPAddressRangeRestriction ) obj;
        return ( Objects.equals( m_addressRange, otherRestriction.m_addressRange ) );
    }

    @Override
    public boolean matches( Object instance )
    {
        // This is reached only for ADDRESS data, because Restriction checks the DataType first.
        // Any other instance class throws ClassCastException.
        IPAddress ipAddress = ( IPAddress ) instance;
        return m_addressRange.contains( ( IAddress ) ipAddress );
    }
}
