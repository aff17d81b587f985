package com.belbeno.logging;

/**
 * Builds a log message with its contexts and, optionally, the time that an operation took.
 * For example, {@code log("Scan done.").withDuration(start).with(context("Scan ID", 4))} gives
 * "[Scan ID: 4] Scan done. (Duration: 120 ms)".
 */
public class LogMessageBuilder
{
    private final String m_message;
    private long m_durationMillis = -1;

    private LogMessageBuilder(String message)
    {
        m_message = message;
    }

    /**
     * Starts a message.
     */
    public static LogMessageBuilder log(String message)
    {
        return new LogMessageBuilder(message);
    }

    /**
     * Adds the time from the given start (milliseconds since the epoch) to now.
     */
    public LogMessageBuilder withDuration(long startMillis)
    {
        m_durationMillis = System.currentTimeMillis() - startMillis;
        return this;
    }

    /**
     * Adds the time from the start to the end (milliseconds since the epoch); nothing is added when
     * either is null.
     */
    public LogMessageBuilder withDuration(Long startMillis, Long endMillis)
    {
        if (startMillis != null && endMillis != null)
            m_durationMillis = endMillis - startMillis;
        return this;
    }

    /**
     * Returns the message led by the given contexts; null contexts are left out.
     */
    public String with(LogContext... contexts)
    {
        StringBuilder builder = new StringBuilder();
        if (contexts != null)
        {
            for (LogContext context : contexts)
            {
                if (context != null)
                    builder.append(context).append(' ');
            }
        }
        return builder.append(this).toString();
    }

    @Override
    public String toString()
    {
        if (m_durationMillis < 0)
            return m_message;

        return m_message + " (Duration: " + m_durationMillis + " ms)";
    }
}
