package com.belbeno.db.postgres;

/**
 * A schema of the database.
 */
public interface ISchema
{
    /**
     * Returns the schema's name as it stands in SQL.
     */
    String getName();
}
