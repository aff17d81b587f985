/*
 * Declares a diagnostics entry with a fixed identifier, display name and description, adding no
 * behaviour beyond the Diagnostics base class.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.nexpose.diagnostics.Diagnostics;

public class GeneralDiagnostics extends Diagnostics
{
    public GeneralDiagnostics()
    {
        super("diagnosticsGeneral", "General Diagnostics", "Collects general diagnostic information about the Security Console and Scan Engines.");
    }
}
