package com.belbeno.nexpose.scan.pool.messages;

/**
 * Represents a message type.
 *
 */
public enum ScanPoolMessageType
{
    /**
     * Lower priority values sort first under ScanPoolMessage.compareTo.
     */
    NX_PROXY(0);

    private final int m_priority;

    private ScanPoolMessageType(int priority)
    {
        m_priority = priority;
    }

    /**
     * Gets the priority of this message.
     * @return Returns the priority of this message.
     */
    public int getPriority()
    {
        return m_priority;
    }
}
