package com.belbeno.doc;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a document tree from the XML that {@link DocumentExporter} writes. A tag of no known
 * element kind gives a generic element of that name.
 */
public class DocumentImporter extends DefaultHandler
{
    private final Deque<IDocElement> m_open = new ArrayDeque<>();
    private IDocElement m_root;

    /**
     * Returns the root element of the XML.
     */
    public IDocElement parse(Reader reader) throws IOException, SAXException
    {
        m_open.clear();
        m_root = null;
        try
        {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            factory.newSAXParser().parse(new InputSource(reader), this);
        }
        catch (ParserConfigurationException exception)
        {
            throw new SAXException(exception);
        }
        return m_root;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
    {
        IDocElement element = create(qName, attributes);
        for (int i = 0; i < attributes.getLength(); i++)
        {
            String name = attributes.getQName(i);
            if (!isBuiltIn(element, name))
                element.setAttribute(name, attributes.getValue(i));
        }

        if (m_open.isEmpty())
            m_root = element;
        else
            m_open.peek().addChild(element);
        m_open.push(element);
    }

    @Override
    public void characters(char[] characters, int start, int length)
    {
        if (!m_open.isEmpty() && m_open.peek() instanceof Text)
            ((Text)m_open.peek()).append(new String(characters, start, length));
    }

    @Override
    public void endElement(String uri, String localName, String qName)
    {
        m_open.pop();
    }

    private static IDocElement create(String name, Attributes attributes)
    {
        String title = attributes.getValue("title");
        switch (name)
        {
            case "Document": return new Document(title);
            case "Section": return new Section(title, attributes.getValue("id"));
            case "Paragraph": return new Paragraph();
            case "ContainerBlockElement": return new ContainerBlockElement();
            case "BlockElement": return new BlockElement();
            case "InlineElement": return new InlineElement();
            case "List": return new List();
            case "UnorderedList": return new UnorderedList();
            case "OrderedList": return new OrderedList();
            case "ListItem": return new ListItem();
            case "Table": return new Table(title);
            case "TableRow": return new TableRow();
            case "TableCell": return new TableCell();
            case "TableColumnHeader": return new TableColumnHeader();
            case "Text": return new Text("");
            case "Link": return new Link(title);
            case "URLLink": return new URLLink(title, attributes.getValue("url"));
            case "XRef": return new XRef(title, attributes.getValue("refID"));
            case "Ref": return new Ref(attributes.getValue("refID"));
            default: return new DocElement(name);
        }
    }

    /**
     * Tells whether the attribute is one that the element's constructor took.
     */
    static boolean isBuiltIn(IDocElement element, String name)
    {
        switch (name)
        {
            case "title": return element instanceof Document || element instanceof Section || element instanceof Table
                || element instanceof Link;
            case "id": return element instanceof Section;
            case "url": return element instanceof URLLink;
            case "refID": return element instanceof XRef || element instanceof Ref;
            default: return false;
        }
    }
}
