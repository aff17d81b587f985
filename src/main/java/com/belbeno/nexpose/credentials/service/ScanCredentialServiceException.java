package com.belbeno.nexpose.credentials.service;

/**
 * A scan credential service exception is a general exception
 * for when things go wrong in the shared credential service.
 */
public class ScanCredentialServiceException extends Exception
{
    /**
     * Creates a new <code>ScanCredentialServiceException</code>.
     */
    public ScanCredentialServiceException( String message )
    {
        super( message );
    }

    /**
     * Creates a new <code>ScanCredentialServiceException</code>.
     */
    public ScanCredentialServiceException( String message, Exception cause )
    {
        // The cause is kept, so getCause() reports the underlying failure. Only Exception causes
        // are accepted, not other Throwables.
        super( message, cause );
    }
}
