package com.belbeno.nex.domain.policy.oval;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An item that OVAL collected from an asset: the values of its entities.
 */
public class OvalItem
{
	private final Integer m_id;
	private final Map<String, String> m_entities = new LinkedHashMap<>();

	public OvalItem(Integer id)
	{
		m_id = id;
	}

	public Integer getID()
	{
		return m_id;
	}

	public void addEntity(String name, String value)
	{
		m_entities.put(name, value);
	}

	/**
	 * @return The values of the entities by name, which callers may change.
	 */
	public Map<String, String> getEntities()
	{
		return m_entities;
	}
}
