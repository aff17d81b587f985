package com.belbeno.nexpose.credentials.restriction;

/**
 * Base type for {@link IRestriction}s.
 *
 */
abstract class Restriction implements IRestriction
{
    /**
     * m_type is the DataType this restriction tests. m_restrictionType identifies it for
     * marshalling.
     */
    private final DataType m_type;
    private final RestrictionType m_restrictionType;

    /**
     * This method asserts restrictions that are not dependent on a branch of the object graph for data. This method only
     * asserts restrictions about the discrete value in <code>instance</code>.
     *
     * @param   instance    The instance (e.g. 1 or 192.168.1.1)
     *
     * @return  <code>true</code> if the instance matches this restriction
     */
    public abstract boolean matches( Object instance );

    /**
     * This method is final so every subclass gets the DataType check. Subclasses implement only
     * the one-argument form.
     */
    @Override
    public final boolean matches( Object instance, DataType type )
    {
        // If the matched type a different DataType than this restriction is designed to assert, then short circuit.
        if ( !m_type.equals( type ) )
            return false;

        return matches( instance );
    }

    @Override
    public RestrictionType getType()
    {
        return m_restrictionType;
    }

    Restriction( RestrictionType restrictionType, DataType type )
    {
        if ( restrictionType == null )
            throw new IllegalArgumentException( "The restriction type must not be null" );

        if ( type == null )
            throw new IllegalArgumentException( "The type must not be null" );

        m_type = type;
        m_restrictionType = restrictionType;
    }
}
