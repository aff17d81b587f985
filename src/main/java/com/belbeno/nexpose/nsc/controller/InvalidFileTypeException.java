/*
 * Checked exception for a rejected file type that can carry a string of accepted types for the
 * caller to report.
 */
package com.belbeno.nexpose.nsc.controller;

public class InvalidFileTypeException extends Exception
{
    private String m_acceptedTypes;

    public InvalidFileTypeException(String message, String acceptTypes){
        super(message);
        m_acceptedTypes = acceptTypes;
    }

    public InvalidFileTypeException(String message, String acceptTypes, Throwable cause)
    {
        super(message, cause);
        m_acceptedTypes = acceptTypes;
    }

    /**
     * This constructor leaves the accepted types null, so getAcceptedTypes callers must handle
     * null.
     */
    public InvalidFileTypeException(Throwable cause)
    {
        super(cause);
    }

    public String getAcceptedTypes()
    {
        return m_acceptedTypes;
    }
}
