package com.belbeno.nexpose.exception;

import com.belbeno.nex.system.error.IErrorCode;

/**
 * An exception that carries an error code, and the arguments that fill in the code's message.
 */
public interface IErrorCodeException
{
    /**
     * @return true when this exception holds an error code.
     */
    boolean hasErrorCode();

    /**
     * @return the error code, or null when there is none.
     */
    IErrorCode getErrorCode();

    /**
     * @return the arguments of the error code's message; never null.
     */
    Object[] getArguments();
}
