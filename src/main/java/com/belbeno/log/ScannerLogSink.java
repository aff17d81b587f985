package com.belbeno.log;

/**
 * An {@link IScannerLogSink} that writes to a log sink.
 */
public class ScannerLogSink implements IScannerLogSink
{
    private final ILogSink m_sink;

    public ScannerLogSink(ILogSink sink)
    {
        m_sink = sink;
    }

    @Override
    public void info(String message)
    {
        m_sink.log(ILogSink.INFO, message);
    }

    /**
     * Makes a log prefix with the given name and value.
     */
    public static Prefix prefix(String name, String value)
    {
        return new Prefix(name, value);
    }

    /**
     * A named value that leads a log line, written as "[name: value]".
     */
    public static class Prefix
    {
        private final String m_name;
        private final String m_value;

        public Prefix(String name, String value)
        {
            m_name = name;
            m_value = value;
        }

        public String getName()
        {
            return m_name;
        }

        public String getValue()
        {
            return m_value;
        }

        @Override
        public String toString()
        {
            return "[" + m_name + ": " + m_value + "]";
        }
    }
}
