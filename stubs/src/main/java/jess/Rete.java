// Stand-in (stubs/) for the rule engine that no registry serves; the engine is not rebuilt here.
package jess;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the rule engine (a whole engine, not rebuilt here): it keeps the facts asserted
 * into it, in order; it runs no rules and answers no queries.
 */
public class Rete
{
    private final List<Fact> m_facts = new ArrayList<>();

    /**
     * @return the fact, now held by this engine
     */
    public synchronized Fact assertFact(Fact fact) throws JessException
    {
        if (fact.getEngine() != this)
            throw new JessException("Rete.assertFact", "The fact was made for another engine: " + fact);
        m_facts.add(fact);
        return fact;
    }
}
