/*
 * Identifies a console as a ScanPoolID whose type is always CONSOLE_ID.
 */
package com.belbeno.nexpose.scan.pool.id;

import java.util.UUID;

/**
 * Contains the console id
 *
 *
 */
public class ScanPoolConsoleID extends ScanPoolID {

    public ScanPoolConsoleID(final UUID uuid) {
        super(uuid, ScanPoolIDType.CONSOLE_ID);
    }
}
