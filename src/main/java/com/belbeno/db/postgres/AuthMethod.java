package com.belbeno.db.postgres;

/**
 * The ways PostgreSQL authenticates local connections (pg_hba.conf).
 */
public enum AuthMethod
{
    /** Every local connection is let in. */
    TRUST,
    /** A password is asked for, checked as an MD5 digest. */
    MD5;

    /**
     * Returns the method's name as pg_hba.conf writes it.
     */
    public String getConfigName()
    {
        return name().toLowerCase();
    }
}
