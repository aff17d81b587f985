package com.belbeno.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that parses XML documents into itself; each parse starts with a reset. External
 * entities and DTDs are not loaded.
 */
public class SAXImporter extends DefaultHandler
{
    /** Where the parser is in the document, for error messages. */
    protected Locator m_locator;

    @Override
    public void setDocumentLocator(Locator locator)
    {
        m_locator = locator;
    }

    /**
     * Clears what the importer gathered, so that it can parse another document.
     */
    public void reset()
    {
        m_locator = null;
    }

    public void parse(InputStream in) throws SAXException, IOException
    {
        parse(new InputSource(in));
    }

    public void parse(Reader reader) throws SAXException, IOException
    {
        parse(new InputSource(reader));
    }

    public void parse(File file) throws SAXException, IOException
    {
        parse(new InputSource(file.toURI().toString()));
    }

    /**
     * Parses the document into this importer, after a {@link #reset()}, so that one importer can
     * read several documents in turn.
     */
    public void parse(InputSource source) throws SAXException, IOException
    {
        reset();
        try
        {
            newParser().parse(source, this);
        }
        catch (ParserConfigurationException exception)
        {
            throw new SAXException(exception);
        }
    }

    /**
     * Returns a new SAX parser that loads no external entity or DTD.
     */
    static SAXParser newParser() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newSAXParser();
    }
}
