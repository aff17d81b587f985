package com.belbeno.nexpose.events;

import com.google.common.eventbus.EventBus;

import java.util.Objects;

/**
 * Base of the classes whose {@code @Subscribe} methods handle events of the console's event bus.
 * Setting the event bus registers the handler with it.
 */
public abstract class EventHandler
{
    private EventBus m_eventBus;

    /**
     * Registers this handler's {@code @Subscribe} methods with the given event bus.
     */
    public void setEventBus(EventBus eventBus)
    {
        m_eventBus = Objects.requireNonNull(eventBus, "The event bus cannot be null");
        m_eventBus.register(this);
    }
}
