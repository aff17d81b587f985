/*
 * Parses an optional start hour and end hour from the console line and turns them into an import
 * window. It checks the window and hands it to the agent asset integration service inside a task
 * bound to the default silo. A missing end becomes "now", and a missing start becomes a fixed
 * number of hours before now. Parse failures, window rejections and service failures all come back
 * to the user as text rather than being thrown.
 */
package com.belbeno.nexpose.nsc.console;

import com.ibm.icu.text.SimpleDateFormat;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.Constants;
import com.belbeno.nexpose.nsc.exposure.analytics.asset.integration.AgentAssetIntegrationService;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;

public class ImportAgentAssetsCommand extends ConsoleCommand
{

    /**
     * Hour-precision pattern used by both parsers and shown in the usage text; it has no minutes
     * field, so every parsed bound falls exactly on an hour in the given zone.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH-z";

    public ImportAgentAssetsCommand()
    {
        // A literal space is required after import. Each capture group includes its leading
        // whitespace, hence the trims below. Because begin is tried first, a single argument
        // always becomes the start, and end is set only when two arguments are given.
        super(
            "^\\s*" +
            "import \\s*agent-assets(?<begin>\\s+[\\S]+)?(?<end>\\s+[\\S]+)?" +
            "\\s*$",

            "import agent-assets yyyy-MM-dd'T'HH-z yyyy-MM-dd'T'HH-z",
            "Imports assets scanned by agents from EA from a start time to an end time.",
            false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String execute(Map<String, String> inputs)
    {
        try
        {
            final String beginInput = inputs.get("begin");
            final String endInput = inputs.get("end");

            // A malformed value throws here, before the task is created, and ends in the catch's
            // error text.
            final Date beginTime = beginInput == null ? null : new SimpleDateFormat(DATE_TIME_PATTERN).parse(beginInput.trim());
            final Date endTime = endInput == null ? null : new SimpleDateFormat(DATE_TIME_PATTERN).parse(endInput.trim());
            final String result = new AdminSiloTask<String>("import-agent-assets", SiloID.DEFAULT_SILO_ID, () ->
            {
                final AgentAssetIntegrationService assetIntegrationService = NSCAvoidUsingMeBeanProvider.getAgentAssetIntegrationService();

                final Instant now = Instant.now();
                final Instant start_time;
                final Instant end_time;
                // A null beginTime implies a null endTime, since end cannot match without begin;
                // the default window then covers the last EA_ASSET_DOWNLOAD_INTERVAL_HOURS hours
                // up to now.
                if (beginTime == null)
                {
                    start_time = now.minus(Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS, ChronoUnit.HOURS);
                    end_time = now;
                }
                else if (endTime == null)
                {
                    start_time = beginTime.toInstant();
                    end_time = now;
                }
                else
                {
                    start_time = beginTime.toInstant();
                    end_time = endTime.toInstant();
                }

                // Both rejections are returned as text rather than thrown. With a limit of N days,
                // a start exactly N days before the end passes, because start plus N days then
                // equals the end and isBefore is false.
                if (start_time.isAfter(end_time))
                {
                    return "Start time cannot be after end time";
                }

                else if (start_time.plus(Constants.EA_ASSET_DOWNLOAD_MAX_BACKFILL_INTERVAL_DAYS, ChronoUnit.DAYS).isBefore(end_time))
                {
                    return "Start time cannot be more than " + Constants.EA_ASSET_DOWNLOAD_MAX_BACKFILL_INTERVAL_DAYS + " days before end time";
                }

                else
                {
                    return assetIntegrationService.downloadAndIntegrateAssets(end_time, start_time);
                }
            }).runSynchronously();

            // A null result from the service counts as success; any other string, including the
            // two rejection messages above, is shown as it stands.
            return (result == null) ? "Import scan command was successful." : result;
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("An error was encountered when running the import agent-asset command.", t);

            return "There was an error executing this command.\n\nThe following error occured:\n\n" + t.getMessage();
        }
    }
}
