package com.belbeno.nexpose.export;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The kinds of entity whose events are exported.
 */
public enum EventType
{
    ASSET, ASSET_GROUP, SITE, SCAN, ENGINE, TAG, USER, VULNERABILITY_EXCEPTION;

    /**
     * @return the UUID of the entity of this kind with the ID in the silo of the console; the same
     *         arguments always give the same UUID, and entities of other kinds other ones.
     */
    public String generateUUID(String consoleUUID, String siloID, long id)
    {
        String name = consoleUUID + ":" + siloID + ":" + name() + ":" + id;
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
