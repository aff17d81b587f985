package com.belbeno.query;

/**
 * Gives queries by name.
 */
public interface IQueryLoader
{
    /**
     * Returns the query of the name.
     *
     * @throws NoSuchQueryException When there is none.
     */
    Query get(String name);
}
