package com.belbeno.doc;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The base of the document elements. Its name is the simple name of its class.
 */
public class DocElement implements IDocElement, Serializable
{
    private static final long serialVersionUID = 1L;

    private final String m_name;
    private final Map<String, String> m_attributes = new LinkedHashMap<>();
    private final ElementList m_children = new ElementList();

    /**
     * An element named after its class.
     */
    public DocElement()
    {
        this(null);
    }

    /**
     * An element of the given name (named after its class when null).
     */
    public DocElement(String name)
    {
        m_name = name;
    }

    @Override
    public String getName()
    {
        return m_name != null ? m_name : getClass().getSimpleName();
    }

    @Override
    public String getAttribute(String name)
    {
        return m_attributes.get(name);
    }

    /**
     * Sets the attribute; a null value removes it.
     */
    @Override
    public void setAttribute(String name, String value)
    {
        if (value == null)
            m_attributes.remove(name);
        else
            m_attributes.put(name, value);
    }

    @Override
    public boolean hasAttribute(String name)
    {
        return m_attributes.containsKey(name);
    }

    @Override
    public Iterator<String> getAttributeNames()
    {
        return m_attributes.keySet().iterator();
    }

    @Override
    public ElementList getChildren()
    {
        return m_children;
    }

    @Override
    public boolean hasChildren()
    {
        return !m_children.isEmpty();
    }

    /**
     * Adds the element as the last child; null is ignored.
     */
    @Override
    public void addChild(IDocElement child)
    {
        if (child != null)
            m_children.add(child);
    }

    /**
     * Returns the text of all the Text elements under this one, in order.
     */
    public String getChildText()
    {
        StringBuilder text = new StringBuilder();
        appendText(this, text);
        return text.toString();
    }

    private static void appendText(IDocElement element, StringBuilder text)
    {
        for (IDocElement child : element.getChildren())
        {
            if (child instanceof Text)
                text.append(((Text)child).getText());
            appendText(child, text);
        }
    }
}
