// Stand-in (stubs/) for the rule engine that no registry serves; the engine is not rebuilt here.
package jess;

/**
 * Stand-in for the rule engine's slot value: a Java object, or a text or a whole number of the
 * type its caller names.
 */
public class Value
{
    /** The type of a text value. */
    public static final int STRING = 2;

    /** The type of a whole number. */
    public static final int INTEGER = 4;

    /** The type of any other Java object. */
    public static final int JAVA_OBJECT = 2048;

    private final Object m_value;
    private final int m_type;

    public Value(Object value)
    {
        m_value = value;
        m_type = JAVA_OBJECT;
    }

    public Value(String value, int type) throws JessException
    {
        if (type != STRING)
            throw new JessException("Value", "Not a text type: " + type);
        m_value = value;
        m_type = type;
    }

    public Value(int value, int type) throws JessException
    {
        if (type != INTEGER)
            throw new JessException("Value", "Not a number type: " + type);
        m_value = value;
        m_type = type;
    }

    @Override
    public String toString()
    {
        return m_type == STRING ? "\"" + m_value + "\"" : String.valueOf(m_value);
    }
}
