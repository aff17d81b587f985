package com.belbeno.util;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * A list kept in order: each added element goes to its sorted place, after equal ones. The order
 * is that of the comparator, or the natural one when there is none.
 */
public class SortedList<T> extends AbstractList<T>
{
    private final List<T> m_list;
    private final Comparator<? super T> m_comparator;

    /**
     * An empty list in natural order.
     */
    public SortedList()
    {
        this(new ArrayList<T>(), null);
    }

    /**
     * Keeps the elements in the given list, which must be empty or sorted, in natural order.
     */
    public SortedList(List<T> list)
    {
        this(list, null);
    }

    /**
     * Keeps the elements in the given list, which must be empty or sorted by the comparator.
     */
    public SortedList(List<T> list, Comparator<? super T> comparator)
    {
        m_list = list;
        m_comparator = comparator;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean add(T element)
    {
        int low = 0;
        int high = m_list.size();
        while (low < high)
        {
            int middle = (low + high) >>> 1;
            T other = m_list.get(middle);
            int order = m_comparator != null ? m_comparator.compare(other, element)
                : ((Comparable<? super T>)other).compareTo(element);
            if (order <= 0)
                low = middle + 1;
            else
                high = middle;
        }
        m_list.add(low, element);
        modCount++;
        return true;
    }

    @Override
    public T get(int index)
    {
        return m_list.get(index);
    }

    @Override
    public T remove(int index)
    {
        modCount++;
        return m_list.remove(index);
    }

    @Override
    public int size()
    {
        return m_list.size();
    }
}
