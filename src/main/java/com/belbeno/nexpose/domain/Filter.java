/*
 * Holds a filter's type, name and numeric ID in final fields, with type and name required
 * non-null. Equality and hashing use all three, so equal filters hash alike and can key the
 * filter-to-assets map.
 */
package com.belbeno.nexpose.domain;

import java.util.Objects;

public class Filter
{
	private final FilterType m_type;
	
	private final String m_name;
	
	private final int m_id;
	
	public Filter(FilterType type, String name, int id)
	{
		m_type = Objects.requireNonNull(type, "The filter type cannot be null");
		m_name = Objects.requireNonNull(name, "The name of the filter cannot be null");
		
		m_id = id;
	}
	
	public FilterType getType()
	{
		return m_type;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public int getID()
	{
		return m_id;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_name, m_type, m_id);
	}

	@Override
	public boolean equals(Object obj)
	{
		if( this == obj )
			return true;
		else if( obj == null )
			return false;
		else if( getClass() != obj.getClass() )
			return false;

		Filter other = (Filter) obj;

		// The getClass check makes subclasses unequal to a plain Filter, and the ID compares by
		// value.
		return Objects.equals(m_name, other.getName())
				&& Objects.equals(m_type, other.getType())
				&& m_id == other.getID();
	}
}
