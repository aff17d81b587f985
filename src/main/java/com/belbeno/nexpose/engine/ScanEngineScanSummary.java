package com.belbeno.nexpose.engine;

import com.belbeno.csv.CSVColumnMapping;

/**
 * The part of a scan that one scan engine ran: the engine, its address, the status of its part and
 * how many assets it scanned. Times are in milliseconds since the epoch, 0 when not known.
 */
public class ScanEngineScanSummary
{
    private final int m_engineID;
    private final String m_engineName;
    private final String m_address;
    private final String m_scanStatus;
    private final int m_assetCount;
    private final long m_startTime;
    private final long m_endTime;

    public ScanEngineScanSummary(int engineID, String engineName, String address, String scanStatus, int assetCount,
            long startTime, long endTime)
    {
        m_engineID = engineID;
        m_engineName = engineName;
        m_address = address;
        m_scanStatus = scanStatus;
        m_assetCount = assetCount;
        m_startTime = startTime;
        m_endTime = endTime;
    }

    public int getEngineID()
    {
        return m_engineID;
    }

    @CSVColumnMapping(name = "name", order = 1)
    public String getEngineName()
    {
        return m_engineName;
    }

    @CSVColumnMapping(name = "address", order = 2)
    public String getAddress()
    {
        return m_address;
    }

    @CSVColumnMapping(name = "status", order = 3)
    public String getScanStatus()
    {
        return m_scanStatus;
    }

    @CSVColumnMapping(name = "assets", order = 4)
    public int getAssetCount()
    {
        return m_assetCount;
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    public long getEndTime()
    {
        return m_endTime;
    }
}
