/*
 * Describes a user by numeric id, name, full name and attribute set, with each setter returning
 * this so calls can be chained. Only getFullName carries an explicit JSON name, full_name. The
 * attribute set starts null, and setAttributes stores the caller's set itself.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;

public class UserResource
{
	private int                    m_id;
	private String                 m_name;
	private String                 m_fullName;
	private Set<AttributeResource> m_attributes;

	public String getName()
	{
		return m_name;
	}

	public UserResource setName(String name)
	{
		this.m_name = name;
		return this;
	}

	public int getId()
	{
		return m_id;
	}

	public UserResource setId(int id)
	{
		this.m_id = id;
		return this;
	}

	@JsonProperty(value = "full_name")
	public String getFullName()
	{
		return m_fullName;
	}

	public UserResource setFullName(String name)
	{
		this.m_fullName = name;
		return this;
	}

	public Set<AttributeResource> getAttributes()
	{
		return m_attributes;
	}

	public UserResource setAttributes(Set<AttributeResource> attributes)
	{
		this.m_attributes = attributes;
		return this;
	}
}
