package com.belbeno.xml;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A SAX importer that hands each element to methods of its own, found by name: at the start of
 * element X it calls {@code start_X(Attributes)}, at its end {@code data_X(String)} with the
 * element's trimmed text, when it holds any. Either method may be left out. While {@link #m_proxyImp} is set, the
 * element events go to that importer instead.
 * <p>
 * The open elements form a stack: in {@code start_X} the innermost open element is X's parent,
 * in {@code data_X} it is X itself. {@link #getAncestorName(int)} counts from the innermost
 * (1).
 */
public class SAXReflectImporter extends SAXImporter
{
    /** The importer that gets the element events instead of this one, or null. */
    protected SAXReflectImporter m_proxyImp;

    private final List<String> m_names = new ArrayList<>();
    private final List<Attributes> m_attributes = new ArrayList<>();
    private final List<StringBuilder> m_texts = new ArrayList<>();

    @Override
    public void reset()
    {
        super.reset();
        m_proxyImp = null;
        m_names.clear();
        m_attributes.clear();
        m_texts.clear();
    }

    @Override
    public void startDocument() throws SAXException
    {
        m_names.clear();
        m_attributes.clear();
        m_texts.clear();
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        if (m_proxyImp != null)
            m_proxyImp.startElement(uri, localName, qName, attributes);
        else
            invoke("start_", qName, Attributes.class, attributes);

        m_names.add(qName);
        m_attributes.add(new AttributesImpl(attributes));
        m_texts.add(new StringBuilder());
    }

    @Override
    public void characters(char[] characters, int start, int length) throws SAXException
    {
        if (m_proxyImp != null)
            m_proxyImp.characters(characters, start, length);
        if (!m_texts.isEmpty())
            m_texts.get(m_texts.size() - 1).append(characters, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String text = m_texts.isEmpty() ? "" : m_texts.get(m_texts.size() - 1).toString().trim();
        if (m_proxyImp != null)
            m_proxyImp.endElement(uri, localName, qName);
        else if (!text.isEmpty())
            invoke("data_", qName, String.class, text);

        if (!m_names.isEmpty())
        {
            int last = m_names.size() - 1;
            m_names.remove(last);
            m_attributes.remove(last);
            m_texts.remove(last);
        }
    }

    /**
     * Returns the name of the innermost open element, or null when none is open.
     */
    protected String getParentName()
    {
        return getAncestorName(1);
    }

    /**
     * Returns the attributes of the innermost open element, or null when none is open.
     */
    protected Attributes getParentAttrs()
    {
        return getAncestorAttrs(1);
    }

    /**
     * Returns the name of the open element at the given level (1 for the innermost), or null when
     * there is none.
     */
    protected String getAncestorName(int level)
    {
        int index = m_names.size() - level;
        return index >= 0 && level > 0 ? m_names.get(index) : null;
    }

    /**
     * Returns the attributes of the open element at the given level (1 for the innermost), or null
     * when there is none.
     */
    protected Attributes getAncestorAttrs(int level)
    {
        int index = m_attributes.size() - level;
        return index >= 0 && level > 0 ? m_attributes.get(index) : null;
    }

    private void invoke(String prefix, String elementName, Class<?> parameterType, Object argument) throws SAXException
    {
        Method method;
        try
        {
            method = getClass().getMethod(prefix + elementName.replaceAll("[^A-Za-z0-9_]", "_"), parameterType);
            // The importer class itself may be not public.
            method.setAccessible(true);
        }
        catch (NoSuchMethodException exception)
        {
            return;
        }

        try
        {
            method.invoke(this, argument);
        }
        catch (InvocationTargetException exception)
        {
            Throwable cause = exception.getCause();
            if (cause instanceof SAXException)
                throw (SAXException)cause;
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            if (cause instanceof Error)
                throw (Error)cause;
            throw new SAXException((Exception)cause);
        }
        catch (IllegalAccessException exception)
        {
            throw new SAXException(exception);
        }
    }
}
