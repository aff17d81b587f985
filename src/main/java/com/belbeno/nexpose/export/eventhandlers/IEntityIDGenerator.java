package com.belbeno.nexpose.export.eventhandlers;

/**
 * Generates the entity IDs of exported documents, from the console's UUID.
 */
public interface IEntityIDGenerator
{
    /**
     * @return the entity ID of the user with the UUID.
     */
    String generateUserEntityId(String UUID);

    /**
     * @return the entity ID of the console.
     */
    String generateEntityId();
}
