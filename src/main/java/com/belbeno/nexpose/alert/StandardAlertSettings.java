package com.belbeno.nexpose.alert;

import com.belbeno.net.ISessionEndpoint;

/**
 * The settings that every alert has: a name, an ID (-1 until stored), the server the alert is
 * sent to and its filter. New alerts are enabled.
 */
public abstract class StandardAlertSettings implements IAlertSettings
{
    private final String m_name;
    private final ISessionEndpoint m_server;
    private final IAlertFilter m_filter;
    private int m_alertID = -1;
    private boolean m_enabled = true;

    protected StandardAlertSettings(String name, ISessionEndpoint server, IAlertFilter filter)
    {
        m_name = name;
        m_server = server;
        m_filter = filter;
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public int getAlertID()
    {
        return m_alertID;
    }

    @Override
    public void setAlertID(int alertID)
    {
        m_alertID = alertID;
    }

    @Override
    public boolean isEnabled()
    {
        return m_enabled;
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }

    @Override
    public IAlertFilter getFilter()
    {
        return m_filter;
    }

    @Override
    public ISessionEndpoint getServer()
    {
        return m_server;
    }
}
