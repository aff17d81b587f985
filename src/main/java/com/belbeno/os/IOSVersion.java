package com.belbeno.os;

/**
 * The name and version of the operating system.
 */
public interface IOSVersion
{
    /**
     * Returns the operating system's name, such as "Linux" or "Windows Server 2016".
     */
    String getOSName();

    String getVersion();
}
