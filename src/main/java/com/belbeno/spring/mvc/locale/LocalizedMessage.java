package com.belbeno.spring.mvc.locale;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

import org.springframework.context.MessageSourceResolvable;

/**
 * A message given by its code, to be resolved in the locale of the request that it answers.
 * Written without a message source, it shows its default message, else its code.
 */
public class LocalizedMessage implements MessageSourceResolvable, Serializable {

    private static final long serialVersionUID = 1L;

    /** The code of the message, null for a text that is shown as it is. */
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

    private LocalizedMessage(Object[] arguments, String text) {
        m_code = null;
        m_defaultMessage = text;
        m_arguments = arguments;
    }

    /**
     * @return a message that shows the text as it is, in every locale; null for a null text
     */
    public static LocalizedMessage nonLocalized(String text) {
        return text == null ? null : new LocalizedMessage(new Object[0], text);
    }

    @Override
    public String[] getCodes() {
        return m_code == null ? new String[0] : new String[] {m_code};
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
        return other instanceof LocalizedMessage && Objects.equals(m_code, ((LocalizedMessage) other).m_code)
            && (m_code != null || Objects.equals(m_defaultMessage, ((LocalizedMessage) other).m_defaultMessage))
            && Arrays.equals(m_arguments, ((LocalizedMessage) other).m_arguments);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(m_code != null ? m_code : m_defaultMessage);
    }

    @Override
    public String toString() {
        return m_defaultMessage != null ? m_defaultMessage : m_code;
    }
}
