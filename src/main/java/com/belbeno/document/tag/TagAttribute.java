package com.belbeno.document.tag;

import java.util.Objects;

/**
 * A property of a tag.
 */
public class TagAttribute
{
    public enum Meta
    {
        RISK_MODIFIER,
        COLOR,
        SOURCE,
        CREATOR_USER_ID,
        CREATION_DATE;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static Meta fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private Meta m_meta;
    private String m_value;

    public Meta getMeta()
    {
        return m_meta;
    }

    public void setMeta(Meta meta)
    {
        m_meta = meta;
    }

    public TagAttribute withMeta(Meta meta)
    {
        m_meta = meta;
        return this;
    }

    public String getValue()
    {
        return m_value;
    }

    public void setValue(String value)
    {
        m_value = value;
    }

    public TagAttribute withValue(String value)
    {
        m_value = value;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        TagAttribute other = (TagAttribute)object;
        return Objects.equals(m_meta, other.m_meta) && Objects.equals(m_value, other.m_value);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_meta, m_value);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "meta=" + m_meta + ", " + "value=" + m_value + "]";
    }
}
