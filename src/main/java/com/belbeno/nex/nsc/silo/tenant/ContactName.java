package com.belbeno.nex.nsc.silo.tenant;

import java.util.Arrays;
import java.util.List;

/**
 * The name and position of a contact person.
 */
public class ContactName
{
	private final String m_first;
	private final String m_last;
	private final String m_positionTitle;

	public ContactName(String positionTitle, String first, String last)
	{
		m_first = first;
		m_last = last;
		m_positionTitle = positionTitle;
	}

	public String getFirst()
	{
		return m_first;
	}

	public String getLast()
	{
		return m_last;
	}

	public String getPositionTitle()
	{
		return m_positionTitle;
	}

	/**
	 * @return The first and the last name.
	 */
	public List<String> getNameAsList()
	{
		return Arrays.asList(m_first, m_last);
	}
}
