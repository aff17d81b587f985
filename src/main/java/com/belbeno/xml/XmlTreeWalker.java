package com.belbeno.xml;

import java.io.IOException;
import java.io.Writer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Walks the elements of a DOM tree from a current element, and escapes text for XML.
 * <p>
 * A search in {@link #FORWARD} order looks at the elements after the current one in document
 * order (its descendants first); {@link #NEXT_SIBLING} looks only at the elements that follow it
 * under the same parent. A search that finds an element makes it the current one, unless asked
 * not to.
 */
public class XmlTreeWalker
{
    /** Search the following siblings of the current element. */
    public static final int NEXT_SIBLING = 4;

    /** Search the elements after the current one in document order. */
    public static final int FORWARD = 8;

    private Element m_current;

    /**
     * Starts at the document element.
     */
    public XmlTreeWalker(Document document)
    {
        this(document.getDocumentElement());
    }

    public XmlTreeWalker(Element element)
    {
        m_current = element;
    }

    public void setCurrent(Element element)
    {
        m_current = element;
    }

    /**
     * Returns the next element after the current one in document order with the name (any name
     * when null), or null; a found element becomes the current one.
     */
    public Element getNextElement(String name)
    {
        return getNextElement(name, FORWARD);
    }

    /**
     * Returns the next element after the current one in document order with the name (any name
     * when null), or null. With advance, a found element becomes the current one; without, the
     * search stays inside the current element.
     */
    public Element getNextElement(String name, boolean advance)
    {
        if (advance)
            return getNextElement(name, FORWARD);

        return find(m_current, name, m_current);
    }

    /**
     * Returns the next element in the given search order ({@link #FORWARD} or
     * {@link #NEXT_SIBLING}) with the name (any name when null), or null; a found element becomes
     * the current one.
     */
    public Element getNextElement(String name, int mode)
    {
        if (m_current == null)
            return null;

        Element found;
        if (mode == NEXT_SIBLING)
        {
            Node node = m_current.getNextSibling();
            while (node != null && !matches(node, name))
                node = node.getNextSibling();
            found = (Element)node;
        }
        else
        {
            found = find(m_current, name, null);
        }

        if (found != null)
            m_current = found;
        return found;
    }

    /**
     * Returns the trimmed text of the next element with the name in document order, or null; the
     * element becomes the current one.
     */
    public String getElementData(String name)
    {
        return getElementData(name, true);
    }

    /**
     * Returns the trimmed text of the next element with the name, or null. With advance, the search
     * goes on after the current element in document order and the element becomes the current one;
     * without, it stays inside the current element, which does not change.
     */
    public String getElementData(String name, boolean advance)
    {
        Element element = getNextElement(name, advance);
        return element == null ? null : getElementData(element);
    }

    /**
     * Returns the trimmed text of the element.
     */
    public static String getElementData(Element element)
    {
        String text = element.getTextContent();
        return text == null ? null : text.trim();
    }

    /**
     * Returns the text with the markup characters &amp;, &lt;, &gt;, " and ' escaped as entities;
     * null gives "".
     */
    public static String convertToXmlEntities(String text)
    {
        if (text == null)
            return "";

        StringBuilder builder = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '&': builder.append("&amp;"); break;
                case '<': builder.append("&lt;"); break;
                case '>': builder.append("&gt;"); break;
                case '"': builder.append("&quot;"); break;
                case '\'': builder.append("&apos;"); break;
                default: builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Writes the text with the markup characters escaped; null writes nothing.
     */
    public static void convertToXmlEntities(String text, Writer writer) throws IOException
    {
        writer.write(convertToXmlEntities(text));
    }

    /**
     * Returns the first element after the start in document order (inside the limit, when one is
     * given) with the name.
     */
    private static Element find(Node start, String name, Node limit)
    {
        Node node = next(start, limit);
        while (node != null && !matches(node, name))
            node = next(node, limit);
        return (Element)node;
    }

    private static Node next(Node node, Node limit)
    {
        if (node.getFirstChild() != null)
            return node.getFirstChild();

        while (node != null && node != limit)
        {
            if (node.getNextSibling() != null)
                return node.getNextSibling();
            node = node.getParentNode();
        }
        return null;
    }

    private static boolean matches(Node node, String name)
    {
        return node.getNodeType() == Node.ELEMENT_NODE && (name == null || name.equals(((Element)node).getTagName()));
    }
}
