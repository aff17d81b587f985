package com.belbeno.nexpose.webapp;

/**
 * This class represents an exception that was thrown by the web application authentication info service.
 */
public class NoSuchWebAuthInfoServiceException extends WebAppAuthInfoServiceException
{

    /**
     * Constructs a NoSuchWebAuthInfoServiceException with the specified detail message.
     *
     * @param message most closely associated exception message.
     */
    public NoSuchWebAuthInfoServiceException(String message)
    {
        // Being a WebAppAuthInfoServiceException, this is checked and falls under the service's
        // rollbackFor, so deleting a missing ID rolls the transaction back. Callers catching the
        // parent catch this too.
        super(message);
    }

    /**
     * Constructs a NoSuchWebAuthInfoServiceException with the specified detail message and parent exception.
     *
     * @param message most closely associated exception message.
     * @param e       the parent exception.
     */
    public NoSuchWebAuthInfoServiceException(String message, Exception e)
    {
        super(message, e);
    }

    /**
     * Constructs a NoSuchWebAuthInfoServiceException with the parent exception.
     *
     * @param e the parent exception.
     */
    public NoSuchWebAuthInfoServiceException(Exception e)
    {
        super(e);
    }

}
