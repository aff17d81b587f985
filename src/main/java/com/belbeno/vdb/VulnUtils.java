package com.belbeno.vdb;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Builds the web addresses of the advisories that vulnerabilities refer to, from a table of URL
 * templates by advisory source (such as "CVE"). The table is a properties file: each source maps
 * to a template in which "%s" stands for the advisory ID.
 */
public final class VulnUtils
{
    private static volatile Properties s_templates = new Properties();

    /**
     * Loads the table of templates; a file that cannot be read leaves the table empty.
     */
    public static void init(File file)
    {
        Properties templates = new Properties();
        if (file.isFile())
        {
            try (InputStream in = new FileInputStream(file))
            {
                templates.load(in);
            }
            catch (IOException exception)
            {
                DEFAULT_LOGGER.warn("Could not read the advisory URL table {}.", file, exception);
            }
        }
        s_templates = templates;
    }

    /**
     * Returns the address of the advisory, or null when its source has no template.
     */
    public static String getAdvisoryURL(String source, String id)
    {
        String template = source == null ? null : s_templates.getProperty(source);
        return template == null || id == null ? null : template.replace("%s", id);
    }

    private VulnUtils()
    {
    }
}
