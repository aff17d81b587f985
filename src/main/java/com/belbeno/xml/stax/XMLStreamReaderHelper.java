package com.belbeno.xml.stax;

import java.io.InputStream;
import java.util.function.Function;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * An {@link IXMLStreamReaderHelper} over a StAX reader. Before the first move it stands on the
 * start of the document, whose only child is the root element. External entities and DTDs are not
 * loaded.
 */
public class XMLStreamReaderHelper implements IXMLStreamReaderHelper
{
    private final XMLStreamReader m_reader;

    public XMLStreamReaderHelper(InputStream in) throws XMLStreamException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        m_reader = factory.createXMLStreamReader(in);
    }

    @Override
    public boolean getNextChildElement() throws XMLStreamException
    {
        int event = m_reader.getEventType();
        if (event != XMLStreamConstants.START_ELEMENT && event != XMLStreamConstants.START_DOCUMENT)
            return false;

        return nextElementStart();
    }

    @Override
    public boolean getNextSiblingElement() throws XMLStreamException
    {
        if (m_reader.getEventType() == XMLStreamConstants.START_ELEMENT)
        {
            // Skip the current element with all it holds.
            int depth = 1;
            while (depth > 0 && m_reader.hasNext())
            {
                int event = m_reader.next();
                if (event == XMLStreamConstants.START_ELEMENT)
                    depth++;
                else if (event == XMLStreamConstants.END_ELEMENT)
                    depth--;
            }
        }
        if (m_reader.getEventType() == XMLStreamConstants.END_DOCUMENT)
            return false;

        return nextElementStart();
    }

    /**
     * Moves to the next start (true) or end (false) of an element, or to the end of the document
     * (false).
     */
    private boolean nextElementStart() throws XMLStreamException
    {
        while (m_reader.hasNext())
        {
            int event = m_reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                return true;
            if (event == XMLStreamConstants.END_ELEMENT)
                return false;
        }
        return false;
    }

    @Override
    public String getLocalName()
    {
        return m_reader.getLocalName();
    }

    @Override
    public <T> T getElementAttribute(String name, T defaultValue, Function<String, ? extends T> converter)
    {
        String value = m_reader.getAttributeValue(null, name);
        return value == null ? defaultValue : converter.apply(value);
    }
}
