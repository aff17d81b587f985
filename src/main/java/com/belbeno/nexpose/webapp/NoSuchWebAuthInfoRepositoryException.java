package com.belbeno.nexpose.webapp;

/**
 * This class represents an exception that was thrown by the web application authentication info repository.
 */
public class NoSuchWebAuthInfoRepositoryException extends WebAppAuthInfoRepositoryException
{

    /**
     * Constructs a NoSuchWebAuthInfoRepositoryException with the specified detail message.
     *
     * @param message most closely associated exception message.
     */
    public NoSuchWebAuthInfoRepositoryException(String message)
    {
        // Subclass of WebAppAuthInfoRepositoryException, so any catch of the parent also takes it.
        // Callers that treat a missing record apart, as the service does, must catch this type
        // first.
        super(message);
    }

    /**
     * Constructs a NoSuchWebAuthInfoRepositoryException with the specified detail message and parent exception.
     * 
     * @param message most closely associated exception message.
     * @param e the parent exception.
     */
    public NoSuchWebAuthInfoRepositoryException(String message, Exception e)
    {
        super(message, e);
    }

    /**
     * Constructs a NoSuchWebAuthInfoRepositoryException with the parent exception.
     *
     * @param e the parent exception.
     */
    public NoSuchWebAuthInfoRepositoryException(Exception e)
    {
        super(e);
    }

}
