/*
 * Converts a domain Tag into a flat, mutable record of its ID, name, type, value, source, color,
 * creator, creation date, dynamic-source flag and asset count, and defines value equality over
 * those fields. The one-argument constructor derives the asset count from the tag's assets and
 * delegates to the two-argument one, which copies everything else. After construction any field
 * can be overwritten through its setter, and equals and hashCode read the fields directly, so they
 * always reflect the current values.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.Tag;

import java.util.Date;

/**
 * The TagDTO is a light-weight object for transmission of tag
 * data.
 */
public class TagDTO
{
    private Integer m_tagID;
    private String m_name;
    private String m_tagType;
    private String m_value;
    private Integer m_assetCount;
    private String m_source;
    private String m_color;
    private Integer m_creatorUserID;
    private Date m_creationDate;
    private boolean m_dynamicSource;

    public TagDTO()
    {
        // empty constructor
    }
    
    /**
     * Counts the tag's assets, using 0 when getAssets returns null, and then delegates; for
     * example, a tag with three assets gets an asset count of 3.
     */
    public TagDTO(Tag tag)
    {
        this(tag, null != tag.getAssets() ? tag.getAssets().size() : 0);
    }

    /**
     * The asset count is taken as given and may be null. The tag ID is filled only for
     * IdentifiableTag instances and stays null otherwise. Both ID values are cast to Integer, so
     * the underlying identifiers must be Integers, and getCreatorUserID must return a non-null
     * value.
     */
    public TagDTO( Tag tag, Integer assetCount )
    {
        if(tag instanceof IdentifiableTag) {
            m_tagID = (Integer) ((IdentifiableTag)tag).getID().getID();
        }
        m_name = tag.getName();
        m_tagType = tag.getType();
        m_value = tag.getValue();
        m_source = tag.getSource();
        m_color = tag.getColor();
        m_creatorUserID = (Integer) tag.getCreatorUserID().getID();
        m_creationDate = tag.getCreationDate();
        m_dynamicSource = tag.hasDynamicAssetSource();
        m_assetCount = assetCount;
    }

    public Integer getTagID()
    {
        return m_tagID;
    }

    public void setTagID( Integer tagID )
    {
        m_tagID = tagID;
    }

    public String getName()
    {
        return m_name;
    }

    public void setName( String name )
    {
        m_name = name;
    }

    /**
     * Lowercases on every read, so m_tagType must be non-null before this is called. The stored
     * value keeps its original case, and equals and hashCode use that raw value, so two DTOs whose
     * types differ only in case report the same type here but are not equal.
     */
    public String getTagType()
    {
        return m_tagType.toLowerCase();
    }

    public void setTagType( String type )
    {
        m_tagType = type;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue( String value )
    {
        m_value = value;
    }

    public Integer getAssetCount()
    {
        return m_assetCount;
    }

    public void setAssetCount( Integer assetCount )
    {
        m_assetCount = assetCount;
    }

    public String getSource()
    {
        return m_source;
    }

    public void setSource( String source )
    {
        m_source = source;
    }

    public String getColor()
    {
        return m_color;
    }

    public void setColor( String color )
    {
        m_color = color;
    }

    public Integer getCreatorUserID()
    {
        return m_creatorUserID;
    }

    public void setCreatorUserID( Integer userID )
    {
        m_creatorUserID = userID;
    }

    public Date getCreationDate()
    {
        return m_creationDate;
    }

    public void setCreationDate( Date creationDate )
    {
        m_creationDate = creationDate;
    }

    public boolean getDynamicSource()
    {
        return m_dynamicSource;
    }

    public void setDynamicSource( boolean dynamicSource )
    {
        m_dynamicSource = dynamicSource;
    }

    /**
     * Combines the same ten fields that equals compares. Each field is folded in as 31 times the
     * running result plus the field's hash, with 0 for null and 1231 or 1237 for the boolean. For
     * example, with asset count and color null and the flag false, the result goes 1, then 31,
     * then 961, then 31028.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ( ( m_assetCount == null ) ? 0 : m_assetCount.hashCode() );
        result = prime * result + ( ( m_color == null ) ? 0 : m_color.hashCode() );
        result = prime * result + ( m_dynamicSource ? 1231 : 1237 );
        result = prime * result + ( ( m_name == null ) ? 0 : m_name.hashCode() );
        result = prime * result + ( ( m_source == null ) ? 0 : m_source.hashCode() );
        result = prime * result + ( ( m_creationDate == null ) ? 0 : m_creationDate.hashCode() );
        result = prime * result + ( ( m_creatorUserID == null ) ? 0 : m_creatorUserID.hashCode() );
        result = prime * result + ( ( m_tagType == null ) ? 0 : m_tagType.hashCode() );
        result = prime * result + ( ( m_value == null ) ? 0 : m_value.hashCode() );
        result = prime * result + ( ( m_tagID == null ) ? 0 : m_tagID.hashCode() );
        return result;
    }

    /**
     * Requires exactly the same class, so a subclass instance never equals a TagDTO, and then
     * compares each field, treating null as equal only to null. These fields are mutable and also
     * feed hashCode, so a TagDTO must not be changed while it is a key in a hash-based collection.
     */
    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
            return true;
        if( obj == null )
            return false;
        if( getClass() != obj.getClass() )
            return false;
        TagDTO other = (TagDTO) obj;
        if( m_assetCount == null )
        {
            if( other.m_assetCount != null )
                return false;
        }
        else if( !m_assetCount.equals( other.m_assetCount ) )
            return false;
        if( m_color == null )
        {
            if( other.m_color != null )
                return false;
        }
        else if( !m_color.equals( other.m_color ) )
            return false;
        if( m_dynamicSource != other.m_dynamicSource )
            return false;
        if( m_name == null )
        {
            if( other.m_name != null )
                return false;
        }
        else if( !m_name.equals( other.m_name ) )
            return false;
        if( m_source == null )
        {
            if( other.m_source != null )
                return false;
        }
        else if( !m_source.equals( other.m_source ) )
            return false;
        if( m_tagID == null )
        {
            if( other.m_tagID != null )
                return false;
        }
        else if( !m_tagID.equals( other.m_tagID ) )
            return false;
        if( m_tagType == null )
        {
            if( other.m_tagType != null )
                return false;
        }
        else if( !m_tagType.equals( other.m_tagType ) )
            return false;
        if( m_value == null )
        {
            if( other.m_value != null )
                return false;
        }
        else if( !m_value.equals( other.m_value ) )
            return false;
        if( m_creatorUserID == null)
        {
            if(other.m_creatorUserID != null)
                return false;
        }
        else if(!m_creatorUserID.equals( other.m_creatorUserID ))
            return false;
        if( m_creationDate == null)
        {
            if(other.m_creationDate != null)
                return false;
        }
        else if(!m_creationDate.equals( other.m_creationDate ))
            return false;
        return true;
    }

}
