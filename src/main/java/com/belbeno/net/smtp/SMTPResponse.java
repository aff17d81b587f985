package com.belbeno.net.smtp;

/**
 * The reply of an SMTP server: its code and its text.
 */
public class SMTPResponse {

    private final int m_code;
    private final String m_rawText;

    public SMTPResponse(int code, String rawText) {
        m_code = code;
        m_rawText = rawText;
    }

    /**
     * @return the three-digit reply code
     */
    public int getCode() {
        return m_code;
    }

    /**
     * @return the reply as the server sent it, lines joined by newlines
     */
    public String getRawText() {
        return m_rawText;
    }

    @Override
    public String toString() {
        return m_rawText;
    }
}
