package com.belbeno.nexpose.webapp;

/**
 * This class represents an exception that was thrown by the web application authentication info service.
 */
public class WebAppAuthInfoServiceException extends Exception
{

    /**
     * Constructs a WebAppAuthInfoServiceException with the specified detail message.
     *
     * @param message most closely associated exception message.
     */
    public WebAppAuthInfoServiceException(String message)
    {
        // Checked, so the service's @Transactional methods list it in rollbackFor.
        // NoSuchWebAuthInfoServiceException extends it, so catching this also catches a missing
        // record.
        super(message);
    }

    /**
     * Constructs a WebAppAuthInfoServiceException with the specified detail message and parent exception.
     *
     * @param message most closely associated exception message.
     * @param e       the parent exception.
     */
    public WebAppAuthInfoServiceException(String message, Exception e)
    {
        super(message, e);
    }

    /**
     * Constructs a WebAppAuthInfoServiceException with the parent exception.
     *
     * @param e the parent exception.
     */
    public WebAppAuthInfoServiceException(Exception e)
    {
        super(e);
    }

}
