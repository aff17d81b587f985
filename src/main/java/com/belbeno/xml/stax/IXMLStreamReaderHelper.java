package com.belbeno.xml.stax;

import java.util.function.Function;

import javax.xml.stream.XMLStreamException;

/**
 * Moves through the elements of an XML stream one at a time. The reader stands on the start or
 * the end of an element, the current one.
 */
public interface IXMLStreamReaderHelper
{
    /**
     * Moves to the first child element of the current element. Returns false, standing on the end
     * of the current element, when it has none.
     */
    boolean getNextChildElement() throws XMLStreamException;

    /**
     * Moves past the rest of the current element to the next element under the same parent.
     * Returns false, standing on the end of the parent, when there is none.
     */
    boolean getNextSiblingElement() throws XMLStreamException;

    /**
     * Returns the local name of the current element.
     */
    String getLocalName() throws XMLStreamException;

    /**
     * Returns the converted value of the attribute of the current element, or the default when it
     * has no such attribute.
     */
    <T> T getElementAttribute(String name, T defaultValue, Function<String, ? extends T> converter) throws XMLStreamException;
}
