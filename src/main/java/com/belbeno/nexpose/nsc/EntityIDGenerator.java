/*
 * Builds entity identifiers by appending the console UUID to a fixed prefix, and for users also a
 * hyphen and the user's UUID.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.nexpose.export.eventhandlers.IEntityIDGenerator;

public class EntityIDGenerator implements IEntityIDGenerator
{
    private static final String NSC_RAPID7_ENTITYID_PREFIX = "http://vendor.example/nsc/console/";
    private String consoleUUID;

    public void setConsoleUUID(String consoleUUID)
    {
        this.consoleUUID = consoleUUID;
    }

    @Override
    public String generateUserEntityId(String UUID)
    {
        // If setConsoleUUID was never called, string concatenation inserts the text "null" in
        // place of the console UUID.
        return NSC_RAPID7_ENTITYID_PREFIX + consoleUUID + "-" + UUID;
    }

    @Override
    public String generateEntityId()
    {
        return NSC_RAPID7_ENTITYID_PREFIX + consoleUUID;
    }
}
