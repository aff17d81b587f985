package com.belbeno.winreg;

import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;

/**
 * An {@link IWindowsRegistryService} that runs the registry command (reg).
 */
public class WindowsRegistryService implements IWindowsRegistryService
{
    @Override
    public boolean doesKeyExist(IRegistryKey key) throws RegistryException
    {
        return run("query", key.getPath()) == 0;
    }

    @Override
    public void setValue(IRegistryKey key, String name, RegistryValue value) throws RegistryException
    {
        // reg separates the strings of a REG_MULTI_SZ with "\0".
        String data = String.join("\\0", value.getData());
        int code = run("add", key.getPath(), "/v", name, "/t", value.getTypeName(), "/d", data, "/f");
        if (code != 0)
            throw new RegistryException("Could not set " + name + " of " + key.getPath() + " (code " + code + ").");
    }

    @Override
    public void close()
    {
        // Each operation runs on its own; nothing stays open.
    }

    private static int run(String... arguments) throws RegistryException
    {
        String[] command = new String[arguments.length + 1];
        command[0] = "reg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try
        {
            return OSUtils.run(null, command);
        }
        catch (OSException exception)
        {
            throw new RegistryException(exception.getMessage());
        }
    }
}
