/*
 * Registers the database diagnostics group under the key "diagnosticsDatabase" with its display
 * name and description.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nexpose.diagnostics.Diagnostics;

public class DBDiagnostics extends Diagnostics
{
    public DBDiagnostics()
    {
        super("diagnosticsDatabase", "Database Diagnostics", "Looks for various inconsistencies in the database.");
    }
}
