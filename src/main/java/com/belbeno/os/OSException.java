package com.belbeno.os;

/**
 * An operating system operation failed; the code is the operation's own error or exit code.
 */
public class OSException extends Exception
{
    private static final long serialVersionUID = 1L;

    private final int m_code;

    public OSException(String message)
    {
        this(message, 0);
    }

    public OSException(String message, int code)
    {
        super(code == 0 ? message : message + " (code " + code + ")");
        m_code = code;
    }

    public int getCode()
    {
        return m_code;
    }
}
