// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.dataChannel.service;

import com.mcafee.epo.dataChannel.model.EPOBaseDataChannelData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host program's data channel to its agents. No agent is reachable here: a
 * message sent to an agent waits in that agent's queue until the agent collects it.
 */
public class DataChannelMessageService
{
    private final Map<String, List<EPOBaseDataChannelData>> m_queues = new HashMap<>();

    /**
     * Queues the message for the agent.
     *
     * @param timeoutSeconds how long the message waits for the agent; it must be positive
     */
    public synchronized void SendAgentMessage(EPOBaseDataChannelData data, String senderID, String uid, String agentGUID,
            int timeoutSeconds)
    {
        if (agentGUID == null || senderID == null || timeoutSeconds <= 0)
            throw new IllegalArgumentException("A message needs an agent, a sender and a positive time-out");
        data.setAgentGUID(agentGUID);
        m_queues.computeIfAbsent(agentGUID, guid -> new ArrayList<>()).add(data);
    }

    /**
     * @return the messages that waited for the agent, which leave its queue
     */
    public synchronized List<EPOBaseDataChannelData> collectAgentMessages(String agentGUID)
    {
        List<EPOBaseDataChannelData> messages = m_queues.remove(agentGUID);
        return messages == null ? new ArrayList<>() : messages;
    }
}
