/*
 * Describes a user group by numeric id, name and attribute set, with setters that return this for
 * chaining. The attribute set starts null and is stored as passed, not copied.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import java.util.Set;

public class UserGroupResource
{
	private int                    m_id;
	private String                 m_name;
	private Set<AttributeResource> m_attributes;

	public int getId()
	{
		return m_id;
	}

	public UserGroupResource setId(int id)
	{
		m_id = id;
		return this;
	}

	public String getName()
	{
		return m_name;
	}

	public UserGroupResource setName(String name)
	{
		this.m_name = name;
		return this;
	}

	public Set<AttributeResource> getAttributes()
	{
		return m_attributes;
	}

	public UserGroupResource setAttributes(Set<AttributeResource> attributes)
	{
		this.m_attributes = attributes;
		return this;
	}
}
