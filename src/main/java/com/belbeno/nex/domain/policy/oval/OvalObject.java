package com.belbeno.nex.domain.policy.oval;

import com.belbeno.lang.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * An OVAL object: the entities that select the items to test, with the operation that compares each, and the flag of its collection.
 */
public class OvalObject
{
	private final String m_id;
	private final String m_version;
	private final Map<String, Pair<String, String>> m_entities = new LinkedHashMap<>();
	private String m_flag;

	public OvalObject(String id, String version)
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

	public String getFlag()
	{
		return m_flag;
	}

	public void setFlag(String flag)
	{
		m_flag = flag;
	}
	@Override
	public boolean equals(Object other)
	{
		return other instanceof OvalObject && Objects.equals(m_id, ((OvalObject) other).m_id) && Objects.equals(m_version, ((OvalObject) other).m_version);
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(m_id, m_version);
	}
}
