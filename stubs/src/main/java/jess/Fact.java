// Stand-in (stubs/) for the rule engine that no registry serves; the engine is not rebuilt here.
package jess;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the rule engine's fact: a named record of slot values, made for one engine.
 */
public class Fact
{
    private final String m_name;
    private final Rete m_engine;
    private final Map<String, Value> m_slots = new LinkedHashMap<>();

    public Fact(String name, Rete engine) throws JessException
    {
        if (name == null || name.isEmpty() || engine == null)
            throw new JessException("Fact", "A fact needs a name and an engine");
        m_name = name;
        m_engine = engine;
    }

    public void setSlotValue(String slotName, Value value) throws JessException
    {
        if (slotName == null || value == null)
            throw new JessException("Fact.setSlotValue", "A slot needs a name and a value");
        m_slots.put(slotName, value);
    }

    Rete getEngine()
    {
        return m_engine;
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder("(").append(m_name);
        for (Map.Entry<String, Value> slot : m_slots.entrySet())
            text.append(" (").append(slot.getKey()).append(' ').append(slot.getValue()).append(')');
        return text.append(')').toString();
    }
}
