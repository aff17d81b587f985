/*
 * Carries a string payload for an NX_PROXY request, fixing the message type and leaving the ID to
 * the base request's random UUID. The payload may be null and takes part in hashing and equality
 * on top of the four base fields.
 */
package com.belbeno.nexpose.scan.pool.messages.requests.impl;

import com.google.common.base.Objects;
import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessageType;
import com.belbeno.nexpose.scan.pool.messages.requests.ScanPoolMessageRequest;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class NXProxyRequest extends ScanPoolMessageRequest
{
    /**
     * Predefined payload string that callers can pass as the message content.
     */
    public static final String HEARTBEAT = "ConsoleHeartbeat";

    private String m_messageContent;

    public NXProxyRequest(ScanPoolConsoleID consoleID, ScanPoolEngineID engineID, String messageContent)
    {
        super(consoleID, engineID, ScanPoolMessageType.NX_PROXY);

        m_messageContent = messageContent;
    }

    public String getMessageContent()
    {
        return m_messageContent;
    }

    @Override
    public int hashCode()
    {
        final HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(m_messageContent);
        // appendSuper folds in the base four-field hash, so the result depends on both the payload
        // and the IDs.
        builder.appendSuper(super.hashCode());
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object rhs)
    {
        // Base equality runs first, so rhs must already match all four base fields; it must then
        // also be an NXProxyRequest whose payload is equal, compared null-safely.
        if (super.equals(rhs))
        {
            if (rhs == this)
            {
                return true;
            }

            if (rhs instanceof NXProxyRequest)
            {
                final NXProxyRequest other = (NXProxyRequest) rhs;

                {
                    if (!Objects.equal(m_messageContent, other.m_messageContent))
                    {
                        return false;
                    }
                }

                return true;
            }
        }

        return false;
    }
}
