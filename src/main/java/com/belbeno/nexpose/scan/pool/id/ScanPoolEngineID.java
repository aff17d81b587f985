/*
 * Identifies an engine as a ScanPoolID whose type is always ENGINE_ID.
 */
package com.belbeno.nexpose.scan.pool.id;

import java.util.UUID;

/**
 * Contains an engine id
 *
 *
 */
public class ScanPoolEngineID extends ScanPoolID {

    public ScanPoolEngineID(final UUID uuid) {
        super(uuid, ScanPoolIDType.ENGINE_ID);
    }
}
