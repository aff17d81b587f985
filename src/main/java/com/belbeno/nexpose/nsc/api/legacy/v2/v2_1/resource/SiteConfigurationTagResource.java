/*
 * Describes one tag attached to a site configuration: its id, type, name and set of attributes.
 * Equality and hashing cover all four fields, so a HashSet of these tags holds no duplicates.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.TagAttributeResource;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class SiteConfigurationTagResource extends Resource
{
	private Set<TagAttributeResource> m_attributes = new HashSet<>();
	private Integer                   m_tagID;
	private String                    m_tagType;
	private String                    m_name;

	/**
	 * Only the id and type getters and the name setter carry explicit JSON names.
	 */
	@JsonProperty(value = "tag_id")
	public Integer getTagID()
	{
		return m_tagID;
	}

	public void setTagID(Integer tagID)
	{
		m_tagID = tagID;
	}

	@JsonProperty(value = "tag_type")
	public String getTagType()
	{
		return m_tagType;
	}

	public void setTagType(String tagType)
	{
		m_tagType = tagType;
	}

	@JsonProperty(value = "tag_name")
	public void setTagName(String name)
	{
		m_name = name;
	}

	public String getTagName()
	{
		return m_name;
	}

	public Set<TagAttributeResource> getAttributes()
	{
		return m_attributes;
	}

	public void setAttributes(Set<TagAttributeResource> attributes)
	{
		this.m_attributes = attributes;
	}

	/**
	 * Adds one attribute to the current set, and throws NullPointerException after
	 * setAttributes(null).
	 */
	public void addAttributes(TagAttributeResource attributes)
	{
		this.m_attributes.add(attributes);
	}

	/**
	 * Hashes the same four fields that equals compares, so a tag changed after being added to a
	 * HashSet, such as m_tags in SiteConfigurationResource, may no longer be found there.
	 */
	@Override
	public int hashCode()
	{
		HashCodeBuilder builder = new HashCodeBuilder();
		builder.append(m_tagID);
		builder.append(m_name);
		builder.append(m_tagType);
		builder.append(m_attributes);
		return builder.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		else if (obj instanceof SiteConfigurationTagResource)
		{
			SiteConfigurationTagResource tag = (SiteConfigurationTagResource) obj;
			// Null fields count as equal to null, and attributes compare as sets, ignoring order;
			// two tags with the same id but different names are unequal.
			return Objects.equals(this.m_tagType, tag.m_tagType) && Objects.equals(this.m_tagID, tag.m_tagID) && Objects.equals(this.m_name, tag.m_name) && Objects.equals(this.m_attributes, tag.m_attributes);
		}
		else
		{
			return false;
		}
	}
}
