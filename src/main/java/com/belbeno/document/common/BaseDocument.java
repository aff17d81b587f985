package com.belbeno.document.common;

import java.util.Objects;

/**
 * The fields that every exported document has: its identity, silo, status and time.
 */
public abstract class BaseDocument
{
    public enum Status
    {
        CREATED,
        UPDATED,
        DELETED;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static Status fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private Long m_id;
    private String m_uuid;
    private String m_siloId;
    private Status m_status;
    private Long m_timestamp;

    public Long getId()
    {
        return m_id;
    }

    public void setId(Long id)
    {
        m_id = id;
    }

    public String getUuid()
    {
        return m_uuid;
    }

    public void setUuid(String uuid)
    {
        m_uuid = uuid;
    }

    public String getSiloId()
    {
        return m_siloId;
    }

    public void setSiloId(String siloId)
    {
        m_siloId = siloId;
    }

    public Status getStatus()
    {
        return m_status;
    }

    public void setStatus(Status status)
    {
        m_status = status;
    }

    public Long getTimestamp()
    {
        return m_timestamp;
    }

    public void setTimestamp(Long timestamp)
    {
        m_timestamp = timestamp;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        BaseDocument other = (BaseDocument)object;
        return Objects.equals(m_id, other.m_id) && Objects.equals(m_uuid, other.m_uuid) && Objects.equals(m_siloId, other.m_siloId) && Objects.equals(m_status, other.m_status) && Objects.equals(m_timestamp, other.m_timestamp);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_id, m_uuid, m_siloId, m_status, m_timestamp);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "id=" + m_id + ", " + "uuid=" + m_uuid + ", " + "siloId=" + m_siloId + ", " + "status=" + m_status + ", " + "timestamp=" + m_timestamp + "]";
    }
}
