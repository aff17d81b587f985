/*
 * Holds five boolean scan-event flags, read and written under the JSON keys fail, start, stop,
 * pause and resume.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ScanFilterResource
{
    /**
     * Each flag is a primitive boolean, so a key missing from incoming JSON leaves it false rather
     * than null.
     */
    private boolean m_scanFailed;

    private boolean m_scanStart;

    private boolean m_scanStop;

    private boolean m_scanPause;

    private boolean m_scanResume;

    /**
     * The getters use get rather than is, so the explicit JsonProperty names are what tie each
     * getter and setter pair to one JSON key.
     */
    @JsonProperty ("fail")
    public boolean getScanFailed()
    {
        return m_scanFailed;
    }

    @JsonProperty ("fail")
    public void setScanFailed(boolean scanFailed)
    {
        m_scanFailed = scanFailed;
    }

    @JsonProperty ("start")
    public boolean getScanStart()
    {
        return m_scanStart;
    }

    @JsonProperty ("start")
    public void setScanStart(boolean scanStart)
    {
        m_scanStart = scanStart;
    }

    @JsonProperty ("stop")
    public boolean getScanStop()
    {
        return m_scanStop;
    }

    @JsonProperty ("stop")
    public void setScanStop(boolean scanStop)
    {
        m_scanStop = scanStop;
    }

    @JsonProperty ("pause")
    public boolean getScanPause()
    {
        return m_scanPause;
    }

    @JsonProperty ("pause")
    public void setScanPause(boolean scanPause)
    {
        m_scanPause = scanPause;
    }

    @JsonProperty ("resume")
    public boolean getScanResume()
    {
        return m_scanResume;
    }

    @JsonProperty ("resume")
    public void setScanResume(boolean scanResume)
    {
        m_scanResume = scanResume;
    }
}
