package com.belbeno.winreg;

/**
 * A key of the Windows registry.
 */
public interface IRegistryKey
{
    /**
     * Returns the full path of the key, such as "HKEY_LOCAL_MACHINE\SYSTEM".
     */
    String getPath();
}
