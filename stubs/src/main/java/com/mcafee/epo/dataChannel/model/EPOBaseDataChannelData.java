// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.dataChannel.model;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host program's data channel message between the server and an agent: its
 * type, payload, sender, agent and the number that ties a reply to its request.
 */
public class EPOBaseDataChannelData
{
    private String m_messageType;
    private byte[] m_data = new byte[0];
    private String m_originName;
    private String m_agentGUID;
    private int m_correlationID;

    public String getMessageType()
    {
        return m_messageType;
    }

    public void setMessageType(String messageType)
    {
        m_messageType = messageType;
    }

    public byte[] getData()
    {
        return m_data;
    }

    public void setData(byte[] data)
    {
        m_data = data;
    }

    public void setOriginName(String originName)
    {
        m_originName = originName;
    }

    public String getAgentGUID()
    {
        return m_agentGUID;
    }

    public void setAgentGUID(String agentGUID)
    {
        m_agentGUID = agentGUID;
    }

    public int getCorrelationID()
    {
        return m_correlationID;
    }

    public void setCorrelationID(int correlationID)
    {
        m_correlationID = correlationID;
    }

    @Override
    public String toString()
    {
        return m_messageType + " from " + m_originName + " for agent " + m_agentGUID + ": "
            + new String(m_data, StandardCharsets.UTF_8);
    }
}
