package com.belbeno.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over a collection in pages: lists of at most the page size of its elements, in order.
 */
public class PagedIterator<T> implements Iterator<Collection<T>>
{
    /** The page size when none is given. */
    public static final int DEFAULT_PAGE_SIZE = 1000;

    private final Iterator<T> m_elements;
    private final int m_pageSize;

    public PagedIterator(Collection<T> elements)
    {
        this(elements, DEFAULT_PAGE_SIZE);
    }

    public PagedIterator(Collection<T> elements, int pageSize)
    {
        m_elements = elements.iterator();
        m_pageSize = pageSize;
    }

    @Override
    public boolean hasNext()
    {
        return m_elements.hasNext();
    }

    @Override
    public Collection<T> next()
    {
        if (!m_elements.hasNext())
            throw new NoSuchElementException();

        List<T> page = new ArrayList<>(m_pageSize);
        while (m_elements.hasNext() && page.size() < m_pageSize)
            page.add(m_elements.next());

        return page;
    }
}
