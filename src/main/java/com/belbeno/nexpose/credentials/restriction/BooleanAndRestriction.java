/*
 * Combines child restrictions into a conjunction that matches only when every child matches the
 * same instance and data type. Children are kept in a hash set, so children equal to each other
 * are stored once, and the marshaller reads them through getRestrictions to nest them in JSON.
 */
package com.belbeno.nexpose.credentials.restriction;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A restriction that asserts that all of the child restrictions match.
 */
public class BooleanAndRestriction implements IRestriction
{
    private final Set<IRestriction> m_restrictions;

    /**
     * Constructor
     *
     * @param   restrictions        The child restrictions
     */
    public BooleanAndRestriction( IRestriction... restrictions )
    {
        if ( restrictions == null )
            throw new IllegalArgumentException( "The set of restrictions must not be null" );

        // Copies the varargs into a HashSet, so later changes to the caller's array do not reach
        // this restriction.
        m_restrictions = new HashSet<>(Arrays.asList( restrictions ));
    }

    /**
     * Adds a new restriction
     *
     * @param   restriction     The restriction
     */
    public void addRestriction( IRestriction restriction )
    {
        if ( restriction == null )
            throw new IllegalArgumentException( "The restriction must not be null" );

        m_restrictions.add( restriction );
    }

    /**
     * 
     * @return  The set of child restrictions
     */
    public Collection<IRestriction> getRestrictions()
    {
        // Read-only view over the live set, so children added later with addRestriction still show
        // up in it.
        return Collections.unmodifiableCollection( m_restrictions );
    }

    @Override
    public boolean matches( Object instance, DataType type )
    {
        // ALL of the child restrictions must match
        for ( IRestriction childRestriction : m_restrictions )
        {
            // Each child gets the same DataType, and a Restriction-based child built for another
            // type returns false, so the conjunction holds only when every such child asserts that
            // type. An empty set skips the loop and matches anything.
            if ( !childRestriction.matches( instance, type ) )
                return false;
        }

        return true;
    }

    @Override
    public RestrictionType getType()
    {
        return RestrictionType.BOOLEAN_AND;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( getType(), m_restrictions );
    }

    @Override
    public boolean equals( Object obj )
    {
        if ( this == obj )
            return true;

        if ( obj == null || getClass() != obj.getClass() )
            return false;

        BooleanAndRestriction otherRestriction = ( BooleanAndRestriction ) obj;
        return ( Objects.equals( m_restrictions, otherRestriction.m_restrictions) );
    }
}
