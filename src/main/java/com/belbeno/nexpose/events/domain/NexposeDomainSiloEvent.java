package com.belbeno.nexpose.events.domain;

import com.belbeno.multitenant.silo.SiloID;

import java.util.Date;

/**
 * An event about one domain object of a silo: the silo, the object's ID, what happened to it and
 * when the event was raised.
 *
 * @param <T> The type of the object's ID.
 */
public abstract class NexposeDomainSiloEvent<T>
{
    private final SiloID m_siloID;
    private final T m_uniqueID;
    private final NexposeDomainSiloEventAction m_eventAction;
    private final Date m_eventTimestamp = new Date();

    protected NexposeDomainSiloEvent(SiloID siloID, T uniqueID, NexposeDomainSiloEventAction eventAction)
    {
        m_siloID = siloID;
        m_uniqueID = uniqueID;
        m_eventAction = eventAction;
    }

    public SiloID getSiloID()
    {
        return m_siloID;
    }

    /**
     * @return the ID of the object that the event is about.
     */
    public T getUniqueID()
    {
        return m_uniqueID;
    }

    public NexposeDomainSiloEventAction getEventAction()
    {
        return m_eventAction;
    }

    /**
     * @return when the event was raised.
     */
    public Date getEventTimestamp()
    {
        return new Date(m_eventTimestamp.getTime());
    }
}
