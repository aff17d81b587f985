package com.belbeno.nexpose.credentials.restriction;

import java.util.Objects;

/**
 * Represents a range of restricted ports. If the start and end ports are the same, a single port 
 * restriction is represented.
 *
 */
public class PortRangeRestriction extends Restriction
{
	private int m_startPort;
	private int m_endPort;

	/**
	 * Constructor
	 *
	 * @param   startPort           The starting port (inclusive)
	 *
	 * @param   endPort             The ending port (inclusive)
	 */
	public PortRangeRestriction( int startPort, int endPort )
	{
		super( RestrictionType.PORT_RANGE, DataType.PORT );

		// Each port is range-checked before the swap, so both must lie in 1 to 65535 whichever
		// order they come in.
		setStartPort( startPort );
		setEndPort( endPort );

		// Swap the ports if the end port is less than the start port
		if ( ( m_endPort - m_startPort ) < 0 )
		{
			int temp = m_endPort;
			setEndPort( m_startPort );
			setStartPort( temp );
		}
	}

	public int getStartPort()
	{
		return m_startPort;
	}

	public void setStartPort( int startPort )
	{
		// Port 0 is rejected. Neither setter compares start against end.
		if ( startPort < 1 || startPort > 65535 )
			throw new IllegalArgumentException( "Starting port out of bounds: " + startPort );

		m_startPort = startPort;
	}

	public int getEndPort()
	{
		return m_endPort;
	}

	public void setEndPort( int endPort )
	{
		if ( endPort < 1 || endPort > 65535 )
			throw new IllegalArgumentException( "Ending port out of bounds: " + endPort );

		m_endPort = endPort;
	}

	@Override
	public int hashCode()
	{
		// The type is left out of the hash. Equal ranges still hash equally, which is all equals
		// needs.
		return Objects.hash( m_startPort, m_endPort );
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( this == obj )
			return true;

		if ( obj == null )
			return false;

		if ( obj != null && getClass() != obj.getClass() )
			return false;

		PortRangeRestriction otherRestriction = ( PortRangeRestriction ) obj;
		return m_endPort == otherRestriction.m_endPort && m_startPort == otherRestriction.m_startPort;
	}

	@Override
	public boolean matches( Object instance )
	{
		// The instance is assumed to be an integer
		Integer port = ( Integer ) instance;

		// Both ends are inclusive. A null instance throws on unboxing.
		return port >= m_startPort && port <= m_endPort;
	}
}
