package com.belbeno.nexpose.scap.cce;

/**
 * The exception that is thrown when an issue occurs consuming the CCE dictionary.
 */
public class CCEDictionaryException extends Exception
{
    /**
     * Initializes a new instance of this class.
     */
    public CCEDictionaryException()
    {
        // no-op
    }

    /**
     * Initializes a new instance of this class with the given message.
     *
     * @param message The message to use for this exception.
     */
    public CCEDictionaryException(String message)
    {
        super(message);
    }

    /**
     * Initializes a new instance of this class with the given throwable.
     *
     * @param cause The underlying cause of this exception being thrown.
     */
    public CCEDictionaryException(Throwable cause)
    {
        // Throwable sets the message to the cause's toString when the cause is not null.
        super(cause);
    }
}
