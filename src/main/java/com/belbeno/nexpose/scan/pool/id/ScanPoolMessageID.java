/*
 * Identifies a message as a ScanPoolID whose type is always MESSAGE_ID.
 */
package com.belbeno.nexpose.scan.pool.id;

import java.util.UUID;

/**
 * Contains a message id
 *
 *
 */
public class ScanPoolMessageID extends ScanPoolID {

    public ScanPoolMessageID(final UUID uuid) {
        super(uuid, ScanPoolIDType.MESSAGE_ID);
    }
}
