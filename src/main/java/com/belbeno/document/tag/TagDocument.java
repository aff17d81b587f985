package com.belbeno.document.tag;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import com.belbeno.document.common.BaseDocument;

/**
 * The document of a tag.
 */
public class TagDocument extends BaseDocument
{
    public enum TagType
    {
        LOCATION,
        OWNER,
        CUSTOM,
        CRITICALITY;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static TagType fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private String m_name;
    private TagType m_tagType;
    private Set<TagAttribute> m_tagAttributes = new LinkedHashSet<>();
    private Set<String> m_assetUuids = new LinkedHashSet<>();
    private Set<String> m_assetGroupUuids = new LinkedHashSet<>();
    private Set<String> m_siteUuids = new LinkedHashSet<>();

    public String getName()
    {
        return m_name;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public TagDocument withName(String name)
    {
        m_name = name;
        return this;
    }

    public TagType getTagType()
    {
        return m_tagType;
    }

    public void setTagType(TagType tagType)
    {
        m_tagType = tagType;
    }

    public TagDocument withTagType(TagType tagType)
    {
        m_tagType = tagType;
        return this;
    }

    public Set<TagAttribute> getTagAttributes()
    {
        return m_tagAttributes;
    }

    public void setTagAttributes(Set<TagAttribute> tagAttributes)
    {
        m_tagAttributes = tagAttributes;
    }

    public TagDocument withTagAttributes(Set<TagAttribute> tagAttributes)
    {
        m_tagAttributes = tagAttributes;
        return this;
    }

    public Set<String> getAssetUuids()
    {
        return m_assetUuids;
    }

    public void setAssetUuids(Set<String> assetUuids)
    {
        m_assetUuids = assetUuids;
    }

    public TagDocument withAssetUuids(Set<String> assetUuids)
    {
        m_assetUuids = assetUuids;
        return this;
    }

    public Set<String> getAssetGroupUuids()
    {
        return m_assetGroupUuids;
    }

    public void setAssetGroupUuids(Set<String> assetGroupUuids)
    {
        m_assetGroupUuids = assetGroupUuids;
    }

    public TagDocument withAssetGroupUuids(Set<String> assetGroupUuids)
    {
        m_assetGroupUuids = assetGroupUuids;
        return this;
    }

    public Set<String> getSiteUuids()
    {
        return m_siteUuids;
    }

    public void setSiteUuids(Set<String> siteUuids)
    {
        m_siteUuids = siteUuids;
    }

    public TagDocument withSiteUuids(Set<String> siteUuids)
    {
        m_siteUuids = siteUuids;
        return this;
    }

    public TagDocument withId(Long id)
    {
        setId(id);
        return this;
    }

    public TagDocument withUuid(String uuid)
    {
        setUuid(uuid);
        return this;
    }

    public TagDocument withSiloId(String siloId)
    {
        setSiloId(siloId);
        return this;
    }

    public TagDocument withStatus(Status status)
    {
        setStatus(status);
        return this;
    }

    public TagDocument withTimestamp(Long timestamp)
    {
        setTimestamp(timestamp);
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        if (!super.equals(object))
            return false;
        TagDocument other = (TagDocument)object;
        return Objects.equals(m_name, other.m_name) && Objects.equals(m_tagType, other.m_tagType) && Objects.equals(m_tagAttributes, other.m_tagAttributes) && Objects.equals(m_assetUuids, other.m_assetUuids) && Objects.equals(m_assetGroupUuids, other.m_assetGroupUuids) && Objects.equals(m_siteUuids, other.m_siteUuids);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), m_name, m_tagType, m_tagAttributes, m_assetUuids, m_assetGroupUuids, m_siteUuids);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "name=" + m_name + ", " + "tagType=" + m_tagType + ", " + "tagAttributes=" + m_tagAttributes + ", " + "assetUuids=" + m_assetUuids + ", " + "assetGroupUuids=" + m_assetGroupUuids + ", " + "siteUuids=" + m_siteUuids + "]";
    }
}
