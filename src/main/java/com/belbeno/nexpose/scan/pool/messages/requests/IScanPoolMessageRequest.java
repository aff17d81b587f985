package com.belbeno.nexpose.scan.pool.messages.requests;

import com.belbeno.nexpose.scan.pool.messages.IScanPoolMessage;

/**
 * Represents a base scan pool message request interface.
 *
 */
public interface IScanPoolMessageRequest extends IScanPoolMessage
{
}
