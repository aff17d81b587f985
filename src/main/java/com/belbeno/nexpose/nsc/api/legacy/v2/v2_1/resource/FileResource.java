package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import java.util.Set;

/**
 * A file of an asset. Setters return this for chaining. There are no JSON annotations, so bean
 * names are used, and attributes stay null until set.
 */
public class FileResource
{
	private String                 m_name;
	private long                   m_size;
	private boolean                m_directory;
	private Set<AttributeResource> m_attributes;

	public String getName()
	{
		return m_name;
	}

	public FileResource setName(String name)
	{
		m_name = name;
		return this;
	}

	public long getSize()
	{
		return m_size;
	}

	public FileResource setSize(long size)
	{
		m_size = size;
		return this;
	}

	public boolean isDirectory()
	{
		return m_directory;
	}

	public FileResource setDirectory(boolean directory)
	{
		m_directory = directory;
		return this;
	}

	public Set<AttributeResource> getAttributes()
	{
		return m_attributes;
	}

	public FileResource setAttributes(Set<AttributeResource> attributes)
	{
		m_attributes = attributes;
		return this;
	}
}
