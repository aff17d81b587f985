/*
 * Handles the console's "collector" command. The pattern captures one word after "collector", and
 * execute dispatches on it to start or stop the platform through the NSE, list its bundles, or
 * return the agent key. Both collaborators must be non-null at construction. A failing subcommand
 * is rethrown as a CommandExecutionException, while an unrecognised word returns a plain message
 * instead.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.cmd.CommandExecutionException;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsUrlManager;
import com.belbeno.nexpose.nse.NSE;

import java.util.Map;

/**
 * Console command for the collector platform.
 * Commands:
 * 1. collector start
 * 2. collector stop
 * 3. collector lb
 * 4. collector agent-key
 */
public class CollectorCommand extends ConsoleCommand
{
    private final NSE m_nse;
    private final ExposureAnalyticsUrlManager m_urlManager;
    public CollectorCommand(NSE nse, ExposureAnalyticsUrlManager urlManager)
    {
        // Matches "collector" followed by exactly one run of non-whitespace characters and
        // optional trailing spaces. For example, "collector start " captures "start", while
        // "collector start now" does not match at all.
        super("^collector\\s+(?<collectorCommand>[^\\s]+)\\s*$",
              "collector (<start>|<stop>|<agent-key>)",
              "Run various collector commands.", false);
        m_nse = Contracts.nonNullValue(nse, "NSE");
        m_urlManager = Contracts.nonNullValue(urlManager, "EA URL Manager");
    }

    @Override
    public String execute(Map<String, String> args) throws CommandExecutionException
    {
        try
        {
            switch (args.get("collectorCommand"))
            {
                case "start":
                {
                    // The URL is looked up before initPlatform runs, so a failed lookup leaves the
                    // platform untouched and surfaces through the catch below.
                    final String url = m_urlManager.getCollectorUrl();
                    m_nse.initPlatform(url);
                    return "OSGi startup started.";
                }
                case "stop":
                {
                    m_nse.shutdownPlatform(false);
                    return "OSGi shutdown completed";
                 }
                case "lb":
                {
                    return m_nse.listBundles();
                }
                case "agent-key":
                {
                    return m_nse.getAgentKey();
                }
                // An unknown word such as "restart" is reported as text rather than thrown, so the
                // caller sees no execution failure.
                default:
                    return "Unknown command.";
            }

        }
        catch (Exception e)
        {
            // Any exception, checked or runtime, from the NSE or URL manager reaches the caller
            // only as this wrapper, with the original kept as its cause.
            throw new CommandExecutionException("Failed execute command.", e);
        }
    }
}
