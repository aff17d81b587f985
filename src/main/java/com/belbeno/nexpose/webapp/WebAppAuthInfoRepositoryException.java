package com.belbeno.nexpose.webapp;

import com.belbeno.nex.system.repo.RepositoryException;

/**
 * This class represents an exception that was thrown by the web application authentication info repository.
 */
public class WebAppAuthInfoRepositoryException extends RepositoryException
{

    /**
     * Constructs a WebAppAuthInfoRepositoryException with the specified detail message.
     *
     * @param message most closely associated exception message.
     */
    public WebAppAuthInfoRepositoryException(String message)
    {
        // NoSuchWebAuthInfoRepositoryException extends this for missing records. The repository
        // wraps DataAccessException and crypto or marshalling failures in it, and the service
        // converts it to WebAppAuthInfoServiceException.
        super(message);
    }

    /**
     * Constructs a WebAppAuthInfoRepositoryException with the specified detail message and parent exception.
     *
     * @param message most closely associated exception message.
     * @param e       the parent exception.
     */
    public WebAppAuthInfoRepositoryException(String message, Exception e)
    {
        super(message, e);
    }

    /**
     * Constructs a WebAppAuthInfoRepositoryException with the parent exception.
     *
     * @param e the parent exception.
     */
    public WebAppAuthInfoRepositoryException(Exception e)
    {
        super(e);
    }

}
