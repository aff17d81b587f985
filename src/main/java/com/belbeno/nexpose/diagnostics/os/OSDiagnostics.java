/*
 * Diagnostics group for the OS checks; it passes its key, display title and description to the
 * base class.
 */
package com.belbeno.nexpose.diagnostics.os;

import com.belbeno.nexpose.diagnostics.Diagnostics;

/**
 * OS Diagnostics
 */
public class OSDiagnostics extends Diagnostics {
	

	public OSDiagnostics() {
		super("diagnosticsOS", "OS Diagnostics", "Checks if the OS environment is properly configured.");
	}


}
