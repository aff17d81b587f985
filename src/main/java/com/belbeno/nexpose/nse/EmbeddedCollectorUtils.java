package com.belbeno.nexpose.nse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Finds the agent key that the embedded collector of the local scan engine was given.
 */
public final class EmbeddedCollectorUtils
{
    /** The directory of the embedded collector, under an installation directory. */
    private static final String COLLECTOR_DIRECTORY = "collector";

    /** The file that holds the agent key, in the collector directory. */
    private static final String AGENT_KEY_FILE = "agent.key";

    private EmbeddedCollectorUtils()
    {
    }

    /**
     * @return the path of the agent key file of the collector under the directory.
     */
    public static Path resolveAgentKeyPath(Path rootDirectory)
    {
        return rootDirectory.resolve(COLLECTOR_DIRECTORY).resolve(AGENT_KEY_FILE);
    }

    /**
     * @return the agent key that the file holds, or null when there is no file or it is empty.
     */
    public static String getAgentKey(Path agentKeyPath) throws IOException
    {
        if (!Files.isRegularFile(agentKeyPath))
            return null;
        String key = new String(Files.readAllBytes(agentKeyPath), StandardCharsets.UTF_8).trim();
        return key.isEmpty() ? null : key;
    }
}
