/*
 * Maps a loose version string onto one of two constants, with POSTGRES_9_0 as the fallback.
 */
package com.belbeno.nexpose.admin;

public enum BackupPostgresVersion {
    POSTGRES_9_0,
    POSTGRES_9_4;

    public static BackupPostgresVersion fromString(String postgresVersion) {
        if (postgresVersion == null) {
            // Fall back to 9.0 when no version is given.
            return POSTGRES_9_0;
        }
        // Accepts either a substring such as "9.4.12" or the exact name "POSTGRES_9_4". Anything
        // else, such as "9.6", maps to POSTGRES_9_0.
        if (postgresVersion.contains("9.4") || POSTGRES_9_4.name().equals(postgresVersion)) {
            return POSTGRES_9_4;
        }
        return POSTGRES_9_0;
    }
}
