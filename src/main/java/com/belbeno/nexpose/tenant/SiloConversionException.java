/*
 * Checked exception that keeps a message together with the exception that caused it.
 */
package com.belbeno.nexpose.tenant;

public class SiloConversionException extends Exception
{
    public SiloConversionException( String message, Exception exception )
    {
        super( message, exception );
    }
}
