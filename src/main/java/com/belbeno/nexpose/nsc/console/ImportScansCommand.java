/*
 * Imports every subdirectory of a parent directory as a separate scan log, one after another,
 * inside a single admin silo task for the default silo. The subdirectories are gathered, sorted,
 * and handed to the scan log importer with the same optional site and the parent directory's name.
 * A failure in any import stops the rest and is returned as error text.
 */
package com.belbeno.nexpose.nsc.console;

import com.google.common.base.Joiner;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ImportScansCommand extends ConsoleCommand
{
    public ImportScansCommand()
    {
        super(
            "^\\s*" +
            "import\\s*scans\\s+(?<scanLogDir>[\\S]+)\\s*(?<siteID>\\d+)?" +
            "\\s*$",

            "import scans <scan-log-parent-dir> [<site-id>]",
            "Imports a set of scan logs.",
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
            new AdminSiloTask<Void>("import-scan-logs", siloID,
                () ->
                {
                    final File scanLog = new File(scanLogDir);
                    SiteID siteID = null;
                    if (siteIDInput != null)
                    {
                        siteID = new SiteID(Integer.valueOf(siteIDInput));
                    }

                    // Plain files in the parent are ignored; only directories become scan logs.
                    DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>()
                    {
                        @Override
                        public boolean accept(Path path) throws IOException
                        {
                            return Files.isDirectory(path);
                        }
                    };

                    List<Path> paths = new ArrayList<>();
                    // A missing or non-directory parent makes newDirectoryStream throw, which
                    // reaches the catch. The stream is closed by try-with-resources before any
                    // import starts, because the paths are copied into the list first.
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(scanLog.toPath(), filter))
                    {
                        for (Path path : stream)
                        {
                            paths.add(path);
                        }
                    }

                    // Paths sort by name, not by number, so scan10 comes before scan2; this is the
                    // only ordering the loop applies.
                    Collections.sort(paths);

                    LoggerConstants.DEFAULT_LOGGER.info("Importing {} scan logs\n   {}", paths.size(), Joiner.on("\n   ").join(paths));
                    // One-based counter used only in the progress log lines.
                    int i = 1;
                    for (Path path : paths)
                    {
                        long start = System.currentTimeMillis();
                        LoggerConstants.DEFAULT_LOGGER.info("Importing scan log {} of {} {}.", i, paths.size(), path);
                        // Each child is imported under the parent directory's name, not its own,
                        // and with the same site for all; an exception here skips every later
                        // child.
                        NSCAvoidUsingMeBeanProvider.getScanLogImporterFactory()
                            .createScanLogImporter(path.toFile(), scanLog.getName(), siteID, false)
                            .importScanFromLog();
                        LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Imported scan log {} of {} {}.")
                            .withDuration(start).toString(), i, paths.size(), path);

                        i++;
                    }

                    return null;
                }
                ).runSynchronously();

            // An empty parent directory imports nothing and still reaches this message.
            return "Import scans command was successful.";
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("An error was encountered when running the import scan command.", t);

            return "There was an error executing this command.\n\nThe following error occured:\n\n" + t.getMessage();
        }
    }
}
