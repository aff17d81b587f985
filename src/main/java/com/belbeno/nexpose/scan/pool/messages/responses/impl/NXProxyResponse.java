/*
 * Answers an NX_PROXY request with a string payload, inheriting the request's IDs and type through
 * the base response. The payload joins hashing and equality beyond the four base fields, in the
 * same way as the proxy request.
 */
package com.belbeno.nexpose.scan.pool.messages.responses.impl;

import com.google.common.base.Objects;
import com.belbeno.nexpose.scan.pool.messages.requests.IScanPoolMessageRequest;
import com.belbeno.nexpose.scan.pool.messages.responses.ScanPoolMessageResponse;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class NXProxyResponse extends ScanPoolMessageResponse
{
    private String m_messageContent;

    public NXProxyResponse(IScanPoolMessageRequest request, String messageContent)
    {
        super(request);

        m_messageContent = messageContent;
    }

    public String getMessageContent()
    {
        return m_messageContent;
    }

    @Override
    public int hashCode()
    {
        // The payload hash is combined with the base hash through appendSuper; a null payload is
        // allowed.
        final HashCodeBuilder builder = new HashCodeBuilder();
        builder.append(m_messageContent);
        builder.appendSuper(super.hashCode());
        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object rhs)
    {
        // super.equals already rejects null and non-messages; a response only equals another
        // NXProxyResponse with the same IDs, type and payload, so it never equals the request it
        // answers even though they share every base field.
        if (super.equals(rhs))
        {
            if (rhs == this)
            {
                return true;
            }

            if (rhs instanceof NXProxyResponse)
            {
                final NXProxyResponse other = (NXProxyResponse) rhs;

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
