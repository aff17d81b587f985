package com.belbeno.winreg;

/**
 * Registry helpers.
 */
public final class RegistryUtils
{
    /**
     * Returns the key of the path, such as "HKEY_LOCAL_MACHINE\SYSTEM\CurrentControlSet".
     */
    public static IRegistryKey parseRegistryKey(final String path)
    {
        if (path == null || !path.startsWith("HKEY_"))
            throw new IllegalArgumentException("Not a registry key: " + path);

        final String trimmed = path.endsWith("\\") ? path.substring(0, path.length() - 1) : path;
        return new IRegistryKey()
        {
            @Override
            public String getPath()
            {
                return trimmed;
            }

            @Override
            public String toString()
            {
                return trimmed;
            }
        };
    }

    private RegistryUtils()
    {
    }
}
