/*
 * Base for outgoing requests: the caller supplies only console, engine and type, and the
 * constructor creates the message ID itself from a random UUID, so each request object gets a
 * fresh ID that a response can later copy.
 */
package com.belbeno.nexpose.scan.pool.messages.requests;

import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;
import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessage;
import com.belbeno.nexpose.scan.pool.messages.ScanPoolMessageType;

import java.util.UUID;

/**
 * Represents a base scan pool message request.
 *
 */
public class ScanPoolMessageRequest extends ScanPoolMessage implements IScanPoolMessageRequest
{
    public ScanPoolMessageRequest(ScanPoolConsoleID consoleID, ScanPoolEngineID engineID, ScanPoolMessageType messageType)
    {
        super(consoleID, engineID, new ScanPoolMessageID(UUID.randomUUID()), messageType);
    }
}
