package com.belbeno.spring.mvc.locale;

import java.io.Serializable;
import java.util.Arrays;

import org.springframework.context.MessageSourceResolvable;

/**
 * A message given by its code, to be resolved in the locale of the request that it answers.
 * Written without a message source, it shows its default message, else its code.
 */
public class LocalizedMessage implements MessageSourceResolvable, Serializable {

    private static final long serialVersionUID = 1L;

    private final String m_code;
    private final String m_defaultMessage;
    private final Object[] m_arguments;

    public LocalizedMessage(String code) {
        this(code, null);
    }

    public LocalizedMessage(String code, String defaultMessage, Object... arguments) {
        if (code == null) {
            throw new IllegalArgumentException("The message code cannot be null.");
        }
        m_code = code;
        m_defaultMessage = defaultMessage;
        m_arguments = arguments;
    }

    @Override
    public String[] getCodes() {
        return new String[] {m_code};
    }

    @Override
    public Object[] getArguments() {
        return m_arguments;
    }

    @Override
    public String getDefaultMessage() {
        return m_defaultMessage;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LocalizedMessage && m_code.equals(((LocalizedMessage) other).m_code)
            && Arrays.equals(m_arguments, ((LocalizedMessage) other).m_arguments);
    }

    @Override
    public int hashCode() {
        return m_code.hashCode();
    }

    @Override
    public String toString() {
        return m_defaultMessage != null ? m_defaultMessage : m_code;
    }
}
