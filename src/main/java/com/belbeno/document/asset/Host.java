package com.belbeno.document.asset;

import java.util.Objects;

/**
 * The kind of host, how sure that is and where it was learned.
 */
public class Host
{
    public enum Type
    {
        UNKNOWN,
        GUEST,
        HYPERVISOR,
        PHYSICAL,
        MOBILE;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static Type fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private Type m_type;
    private String m_source;
    private Double m_certainty;

    public Type getType()
    {
        return m_type;
    }

    public void setType(Type type)
    {
        m_type = type;
    }

    public Host withType(Type type)
    {
        m_type = type;
        return this;
    }

    public String getSource()
    {
        return m_source;
    }

    public void setSource(String source)
    {
        m_source = source;
    }

    public Host withSource(String source)
    {
        m_source = source;
        return this;
    }

    public Double getCertainty()
    {
        return m_certainty;
    }

    public void setCertainty(Double certainty)
    {
        m_certainty = certainty;
    }

    public Host withCertainty(Double certainty)
    {
        m_certainty = certainty;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Host other = (Host)object;
        return Objects.equals(m_type, other.m_type) && Objects.equals(m_source, other.m_source) && Objects.equals(m_certainty, other.m_certainty);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_type, m_source, m_certainty);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "type=" + m_type + ", " + "source=" + m_source + ", " + "certainty=" + m_certainty + "]";
    }
}
