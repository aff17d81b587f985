/*
 * Imports a single scan log directory into the default silo inside an admin silo task, optionally
 * attaching the scan to a numeric site ID. Failures are logged and returned as an error message
 * rather than thrown.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;

import java.io.File;
import java.util.Map;

public class ImportScanCommand extends ConsoleCommand
{
    public ImportScanCommand()
    {
        // The whitespace after scan is required, so "import scans" never matches here. Greedy path
        // matching reads /logs5 as a path with no site, while /logs 5 gives site 5.
        super(
            "^\\s*" +
            "import\\s*scan\\s+(?<scanLogDir>[\\S]+)\\s*(?<siteID>\\d+)?" +
            "\\s*$",

            "import scan <scan-log-dir> [<site-id>]",
            "Imports a scan log.",
            false);
    }

    @Override
    public String execute(Map<String, String> inputs)
    {
        // fall back to the default silo when no silo is given
        String siloIDInput = inputs.get("siloID");
        final SiloID siloID = siloIDInput == null || siloIDInput.isEmpty() ? SiloID.DEFAULT_SILO_ID : new SiloID(siloIDInput);
        final String scanLogDir = inputs.get("scanLogDir");
        final String siteIDInput = inputs.get("siteID");

        try
        {
            new AdminSiloTask<Void>("import-scan-log", siloID,
                () ->
                {
                    final File scanLog = new File(scanLogDir);
                    SiteID siteID = null;
                    if (siteIDInput != null)
                    {
                        // Only digits reach this point, so the only parse failure is an int
                        // overflow, which ends in the catch's error text.
                        siteID = new SiteID(Integer.valueOf(siteIDInput));
                    }

                    // The directory's last path component is passed as the name argument, with
                    // false as the final flag.
                    NSCAvoidUsingMeBeanProvider.getScanLogImporterFactory()
                        .createScanLogImporter(scanLog, scanLog.getName(), siteID, false)
                        .importScanFromLog();

                    return null;
                }
                ).runSynchronously();

            return "Import scan command was successful.";
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("An error was encountered when running the import scan command.", t);

            return "There was an error executing this command.\n\nThe following error occured:\n\n" + t.getMessage();
        }
    }
}
