package com.belbeno.nexpose.credentials.restriction;

/**
 * This type defines types of restrictions that credentials can have.
 *
 */
public enum RestrictionType
{
    /**
     * Each constant holds one marshaller instance, shared by all restrictions of that type and by
     * every call.
     */
    PORT_RANGE( new PortRangeRestrictionMarshaller() ),
    IP_ADDRESS_RANGE( new IPAddressRangeRestrictionMarshaller() ),
    BOOLEAN_AND( new BooleanAndRestrictionMarshaller() ),
    WILDCARD_ADDRESS( new WildcardAddressRestrictionMarshaller() );

    private final IRestrictionMarshaller<?> m_marshaller;

    /**
     * 
     * @return The marshaller for this type of restriction
     */
    public IRestrictionMarshaller<?> getMarshaller()
    {
        return m_marshaller;
    }

    /**
     * Returns the restriction type for a given name
     *
     * @param   typeName        The restriction type's name
     *
     * @return  The restriction type or <code>NULL</code> if the name cannot be matched
     */
    public static RestrictionType fromTypeName( String typeName )
    {
        for ( RestrictionType restrictionType : RestrictionType.values() )
        {
            // Matching ignores case, e.g. "port_range" gives PORT_RANGE. An unknown or null name
            // gives null.
            if ( restrictionType.name().equalsIgnoreCase( typeName ) )
                return restrictionType;
        }

        return null;
    }

    RestrictionType( IRestrictionMarshaller<?> marshaller )
    {
        m_marshaller = marshaller;
    }
}
