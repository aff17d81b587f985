package com.belbeno.nexpose.nsc.appspider.model;

/**
 * One attack that found a vulnerability: its ID, which maps to a vulnerability, and the value sent.
 */
public class AttackData
{
    private final String m_attackId;
    private final String m_attackValue;

    public AttackData(final String attackId, final String attackValue)
    {
        m_attackId = attackId;
        m_attackValue = attackValue;
    }

    public String getAttackId()
    {
        return m_attackId;
    }

    public String getAttackValue()
    {
        return m_attackValue;
    }

    @Override
    public String toString()
    {
        return m_attackId + "=" + m_attackValue;
    }
}
