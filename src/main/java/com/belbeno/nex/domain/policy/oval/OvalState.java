package com.belbeno.nex.domain.policy.oval;

import com.belbeno.lang.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An OVAL state: the values that its entities must have, with the operation that compares each.
 */
public class OvalState
{
	private final String m_id;
	private final String m_version;
	private final Map<String, Pair<String, String>> m_entities = new LinkedHashMap<>();

	public OvalState(String id, String version)
	{
		m_id = id;
		m_version = version;
	}

	public String getID()
	{
		return m_id;
	}

	public String getVersion()
	{
		return m_version;
	}

	public void addEntity(String name, String value, String operation)
	{
		m_entities.put(name, new Pair<>(value, operation));
	}

	/**
	 * @return The entities by name, each with its value and its operation, which callers may change.
	 */
	public Map<String, Pair<String, String>> getEntities()
	{
		return m_entities;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof OvalState && Objects.equals(m_id, ((OvalState) other).m_id) && Objects.equals(m_version, ((OvalState) other).m_version);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_id, m_version);
	}
}
