package com.belbeno.nex.nsc.asset.cpe.xml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CPE dictionary (a "cpe-list" document): the title of each CPE name that it lists.
 */
public class CPEList
{
	private final Map<String, String> m_titles;

	/**
	 * @param titles The title of each CPE name, in the order of the dictionary.
	 */
	public CPEList(Map<String, String> titles)
	{
		m_titles = Collections.unmodifiableMap(new LinkedHashMap<>(titles));
	}

	/**
	 * @return The title of each CPE name of the dictionary.
	 */
	public Map<String, String> getTitles()
	{
		return m_titles;
	}
}
