/*
 * Copies a SharedSecret's key string and time-to-live in seconds when it is constructed; the
 * setters afterwards change only this copy, not the source secret.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.belbeno.nexpose.admin.SharedSecret;

public class SharedSecretDTO
{
    private String m_keyString;
    private long m_timeToLive;

    /**
     * There is no no-argument constructor, so each instance needs a non-null SharedSecret to read
     * from.
     */
    public SharedSecretDTO(SharedSecret secret)
    {
        this.m_keyString = secret.getKeyString();
        this.m_timeToLive = secret.getTimeToLiveInSeconds();
    }

    public long getTimeToLiveInSeconds()
    {
        return m_timeToLive;
    }

    public String getKeyString()
    {
        return m_keyString;
    }

    public void setTimeToLiveInSeconds(long timeToLiveInSeconds )
    {
        m_timeToLive = timeToLiveInSeconds;
    }

    public void setKeyString( String keyString )
    {
        m_keyString = keyString;
    }
}
