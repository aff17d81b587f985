package com.belbeno.logging;

/**
 * A named value that a log line carries, written as "[name: value]".
 */
public class LogContext
{
    private final String m_name;
    private final Object m_value;

    public LogContext(String name, Object value)
    {
        m_name = name;
        m_value = value;
    }

    /**
     * Makes a context with the given name and value.
     */
    public static LogContext context(String name, Object value)
    {
        return new LogContext(name, value);
    }

    /**
     * Makes a context named after the value's type, with the words of its simple class name
     * split apart: a SiloID value is named "Silo ID".
     */
    public static LogContext context(Object value)
    {
        String name = value == null ? "Value" : value.getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1 $2");
        return new LogContext(name, value);
    }

    public String getName()
    {
        return m_name;
    }

    public Object getValue()
    {
        return m_value;
    }

    @Override
    public String toString()
    {
        return "[" + m_name + ": " + m_value + "]";
    }
}
