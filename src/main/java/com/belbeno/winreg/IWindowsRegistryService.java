package com.belbeno.winreg;

/**
 * Reads and writes the Windows registry.
 */
public interface IWindowsRegistryService
{
    boolean doesKeyExist(IRegistryKey key) throws RegistryException;

    /**
     * Sets the named value of the key.
     */
    void setValue(IRegistryKey key, String name, RegistryValue value) throws RegistryException;

    /**
     * Releases the service.
     */
    void close() throws RegistryException;
}
