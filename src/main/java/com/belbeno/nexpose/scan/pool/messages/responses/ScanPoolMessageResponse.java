/*
 * Base for replies: a response copies console, engine, message ID and type from the request it
 * answers, so both carry the same message ID and can be paired; isOk here always returns true.
 */
package com.belbeno.nexpose.scan.pool.messages.responses;

import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.requests.IScanPoolMessageRequest;

public class ScanPoolMessageResponse extends ScanPoolMessage
{
    public ScanPoolMessageResponse(IScanPoolMessageRequest request)
    {
        super(
                request.getConsoleID(),
                request.getEngineID(),
                request.getMessageID(),
                request.getMessageType()
        );
    }

    public boolean isOk()
    {
        return true;
    }
}
