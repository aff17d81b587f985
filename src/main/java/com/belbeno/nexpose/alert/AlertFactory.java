package com.belbeno.nexpose.alert;

import com.belbeno.log.LoggerConstants;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the alert factories: holds the alerters, by name, that alerts are issued to.
 */
public abstract class AlertFactory
{
    /** The alerters, by name. */
    protected final Map<String, IAlerter> m_alerters = new ConcurrentHashMap<>();

    /**
     * Adds an alerter, replacing one of the same name.
     */
    public void addAlerter(String name, IAlerter alerter)
    {
        m_alerters.put(name, alerter);
    }

    public void removeAlerter(String name)
    {
        m_alerters.remove(name);
    }

    /**
     * Logs a failure to issue an alert.
     */
    protected void log(String message)
    {
        LoggerConstants.DEFAULT_LOGGER.warn(message);
    }
}
