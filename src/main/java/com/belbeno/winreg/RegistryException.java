package com.belbeno.winreg;

/**
 * A registry operation failed.
 */
public class RegistryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RegistryException(String message)
    {
        super(message);
    }
}
