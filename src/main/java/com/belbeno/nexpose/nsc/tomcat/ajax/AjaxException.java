/*
 * Checked exception for the Ajax layer that carries a message code and optional arguments, to be
 * resolved into text elsewhere, instead of a ready message string.
 */
package com.belbeno.nexpose.nsc.tomcat.ajax;

/**
 * General exception thrown from Ajax interface when a problem occurs.
 */
@SuppressWarnings("serial")
public class AjaxException extends Exception {
    private final String m_messageCode;
    private final Object[] m_messageArguments;

    public AjaxException(String messageCode) {
        this(messageCode, null, null);
    }

    public AjaxException(String messageCode, Object[] messageArguments) {
        this(messageCode, messageArguments, null);
    }

    /**
     * Throwable(cause) takes its detail message from cause.toString(), so getMessage() is null
     * when cause is null.
     */
    public AjaxException(String messageCode, Object[] messageArguments, Exception cause) {
        super(cause);

        m_messageCode = messageCode;
        m_messageArguments = messageArguments;
    }

    public String getMessageCode() {
        return m_messageCode;
    }

    public Object[] getMessageArguments() {
        return m_messageArguments;
    }
}
