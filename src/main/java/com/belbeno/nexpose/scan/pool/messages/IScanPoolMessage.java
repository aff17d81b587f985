package com.belbeno.nexpose.scan.pool.messages;

import com.belbeno.nexpose.scan.pool.id.ScanPoolConsoleID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolEngineID;
import com.belbeno.nexpose.scan.pool.id.ScanPoolMessageID;

/**
 * Represents a base scan pool message interface.
 *
 */
public interface IScanPoolMessage extends Comparable<ScanPoolMessage>
{
    /**
     * Returns the console ID for this message.
     * @return Returns the console ID for this message.
     */
    public ScanPoolConsoleID getConsoleID();

    /**
     * Returns the engine ID for this message.
     * @return Returns the engine ID for this message.
     */
    public ScanPoolEngineID getEngineID();

    /**
     * Returns the message type for this message.
     * @return Returns the message type for this message.
     */
    public ScanPoolMessageType getMessageType();

    /**
     * Returns the message ID for this message.
     * @return Returns the message ID for this message.
     */
    public ScanPoolMessageID getMessageID();
}
