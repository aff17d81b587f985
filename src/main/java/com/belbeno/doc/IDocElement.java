package com.belbeno.doc;

import java.util.Iterator;

/**
 * An element of a document tree: a named node with text attributes and child elements.
 */
public interface IDocElement
{
    /**
     * Returns the element's kind, such as "Section" or "Paragraph".
     */
    String getName();

    /**
     * Returns the attribute's value, or null when it is not set.
     */
    String getAttribute(String name);

    void setAttribute(String name, String value);

    boolean hasAttribute(String name);

    /**
     * Returns the names of the set attributes, in the order they were first set.
     */
    Iterator<String> getAttributeNames();

    /**
     * Returns the child elements, in order; the list is live.
     */
    ElementList getChildren();

    boolean hasChildren();

    /**
     * Adds the element as the last child.
     */
    void addChild(IDocElement child);
}
