/*
 * Holds the four identifiers every scan pool message carries: console, engine, message ID and
 * message type. All four must be non-null at construction and cannot change afterwards. Ordering
 * looks only at the type's priority, while equality and hashing use all four fields, so two
 * messages can compare as 0 without being equal. The proxy request and response subclasses build
 * their own equals and hashCode on top of these.
 */
package com.belbeno.nexpose.scan.pool.messages;

import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a base scan pool message.
 *
 */
public class ScanPoolMessage implements IScanPoolMessage
{
    private final ScanPoolConsoleID m_consoleID;

    private final ScanPoolEngineID m_engineID;

    private final ScanPoolMessageID m_messageID;

    private final ScanPoolMessageType m_messageType;

    /**
     * Each argument goes through Objects.requireNonNull first, so a null throws
     * NullPointerException before any field is assigned.
     */
    public ScanPoolMessage(ScanPoolConsoleID consoleID, ScanPoolEngineID engineID, ScanPoolMessageID messageID, ScanPoolMessageType messageType)
    {
        Objects.requireNonNull(consoleID);
        Objects.requireNonNull(engineID);
        Objects.requireNonNull(messageID);
        Objects.requireNonNull(messageType);

        m_consoleID = consoleID;
        m_engineID = engineID;
        m_messageID = messageID;
        m_messageType = messageType;
    }

    @Override
    public ScanPoolConsoleID getConsoleID()
    {
        return m_consoleID;
    }

    @Override
    public ScanPoolEngineID getEngineID()
    {
        return m_engineID;
    }

    @Override
    public ScanPoolMessageID getMessageID()
    {
        return m_messageID;
    }

    @Override
    public ScanPoolMessageType getMessageType()
    {
        return m_messageType;
    }

    /**
     * Compares by message type priority only, ascending, via Integer.compare; because NX_PROXY has
     * priority 0, any two NX_PROXY messages compare as 0 even when their IDs differ and equals
     * returns false.
     */
    @Override
    public int compareTo(ScanPoolMessage other)
    {
        return Integer.compare(
                m_messageType.getPriority(),
                other.m_messageType.getPriority()
        );
    }

    /**
     * Hashes the same four fields that equals compares, in the same order, so equal messages
     * produce equal hash codes.
     */
    @Override
    public int hashCode()
    {
        final HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(m_consoleID);
        builder.append(m_engineID);
        builder.append(m_messageID);
        builder.append(m_messageType);
        return builder.toHashCode();
    }

    /**
     * Accepts any ScanPoolMessage, subclasses included, and compares field by field with null-safe
     * Objects.equals; the first mismatch returns false.
     */
    @Override
    public boolean equals(Object rhs)
    {
        if (rhs == null)
        {
            return false;
        }

        if (rhs == this)
        {
            return true;
        }

        if (rhs instanceof ScanPoolMessage)
        {
            final ScanPoolMessage other = (ScanPoolMessage) rhs;

            {
                if (!Objects.equals(m_consoleID, other.m_consoleID))
                {
                    return false;
                }
            }

            {
                if (!Objects.equals(m_engineID, other.m_engineID))
                {
                    return false;
                }
            }

            {
                if (!Objects.equals(m_messageID, other.m_messageID))
                {
                    return false;
                }
            }

            {
                if (!Objects.equals(m_messageType, other.m_messageType))
                {
                    return false;
                }
            }

            return true;
        }

        return false;
    }
}
