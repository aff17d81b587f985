/*
 * Pairs an id string with its source; each setter returns this, so both can be set in one chained
 * expression.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

public class UniqueIDResource
{
	private String m_id;
	private String m_source;

	public String getId()
	{
		return m_id;
	}

	public UniqueIDResource setId(String id)
	{
		m_id = id;
		return this;
	}

	public String getSource()
	{
		return m_source;
	}

	public UniqueIDResource setSource(String source)
	{
		m_source = source;
		return this;
	}
}
