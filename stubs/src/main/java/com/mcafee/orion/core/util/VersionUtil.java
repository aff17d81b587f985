// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.orion.core.util;

/**
 * Stand-in for the host program's version helpers.
 */
public final class VersionUtil
{
    private VersionUtil()
    {
    }

    /**
     * Compares dotted versions part by part as numbers, so "5.10.0" is at least "5.3"; a missing
     * part counts as 0 and anything after a part's leading digits is ignored.
     */
    public static boolean isAtLeast(String version, String minimum)
    {
        String[] have = version.split("\\.");
        String[] need = minimum.split("\\.");
        for (int i = 0; i < Math.max(have.length, need.length); i++)
        {
            int difference = Long.compare(part(have, i), part(need, i));
            if (difference != 0)
                return difference > 0;
        }
        return true;
    }

    private static long part(String[] parts, int index)
    {
        String digits = index < parts.length ? parts[index].replaceFirst("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
