package com.belbeno.doc;

import java.util.HashMap;
import java.util.Map;

/**
 * Numbers the sections of a document that use section numbers, by their place: the second section
 * inside the first is "1.2". Each numbered element gets the attributes "NameNumber" (such as
 * "SectionNumber") and "NameLevel" (1 for the top level); the numbers of the sections that have an
 * ID are gathered in a table from ID to number.
 */
public class BlockNumberer
{
    private final Map<IDocElement, String> m_numbers = new HashMap<>();

    /**
     * Numbers the sections of the document.
     */
    public void processDoc(IDocElement document) throws Exception
    {
        m_numbers.clear();
        Map<String, String> refTable = new HashMap<>();
        m_numbers.put(document, "");
        doNumbering(document, refTable);
    }

    /**
     * Numbers the numbered child sections of the element, then does the same inside each child.
     */
    protected void doNumbering(IDocElement element, Map<String, String> refTable) throws Exception
    {
        String prefix = m_numbers.getOrDefault(element, "");
        int count = 0;
        for (IDocElement child : element.getChildren())
        {
            String childPrefix = prefix;
            if (child instanceof Section && ((Section)child).isUsingSectionNumbers())
            {
                count++;
                String number = prefix.isEmpty() ? Integer.toString(count) : prefix + "." + count;
                child.setAttribute(child.getName() + "Number", number);
                child.setAttribute(child.getName() + "Level", Integer.toString(number.split("\\.").length));
                if (((Section)child).getID() != null)
                    refTable.put(((Section)child).getID(), number);
                childPrefix = number;
            }
            m_numbers.put(child, childPrefix);
            doNumbering(child, refTable);
        }
    }
}
