/*
 * Wraps a caller-supplied collection and forwards every Collection operation to it, while carrying
 * a separate total row count that size() does not report; equality and hashing combine that count
 * with the wrapped collection.
 */
package com.belbeno.nexpose.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Objects;

/**
 * This class enables a collection to be marked with an absolute size a.k.a. total rows.
 *
 * @param <T> the element type
 */
public class PageCollection<T> implements Collection<T>
{
	private final Collection<T> m_collection;
	/**
	 * Independent of the wrapped collection's size; nothing here checks that it is at least size()
	 * or non-negative.
	 */
	public final int m_totalRows;

	public PageCollection(int totalRows, Collection<T> collection)
	{
		// Rejects a null collection up front, so every delegating method can dereference it.
		Objects.requireNonNull(collection, "The Collection cannot be null.");
		m_totalRows = totalRows;
		m_collection = collection;

	}

	@Override
	public int size()
	{
		return m_collection.size();
	}

	@Override
	public boolean isEmpty()
	{
		return m_collection.isEmpty();
	}

	@Override
	public boolean contains(Object o)
	{
		return m_collection.contains(o);
	}

	@Override
	public Iterator<T> iterator()
	{
		return m_collection.iterator();
	}

	@Override
	public Object[] toArray()
	{
		return m_collection.toArray();
	}

	@Override
	public <A> A[] toArray(A[] array)
	{
		return m_collection.toArray(array);
	}

	@Override
	public boolean add(T t)
	{
		return m_collection.add(t);
	}

	@Override
	public boolean remove(Object o)
	{
		return m_collection.remove(o);
	}

	@Override
	public boolean containsAll(Collection<?> c)
	{
		return m_collection.containsAll(c);
	}

	@Override
	public boolean addAll(Collection<? extends T> c)
	{
		return m_collection.addAll(c);
	}

	@Override
	public boolean removeAll(Collection<?> c)
	{
		return m_collection.removeAll(c);
	}

	@Override
	public boolean retainAll(Collection<?> c)
	{
		return m_collection.retainAll(c);
	}

	@Override
	public void clear()
	{
		m_collection.clear();
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Only another PageCollection can match, so a plain collection holding the same elements
		// compares unequal.
		if (!(o instanceof PageCollection))
		{
			return false;
		}
		PageCollection<?> other = (PageCollection<?>) o;
		return m_totalRows == other.m_totalRows && m_collection.equals(other.m_collection);
	}

	@Override
	public int hashCode()
	{
		int result = 17;
		// Example: 5 total rows over an empty list (hash 1) gives 31*17+5 = 532, then 31*532+1 =
		// 16493.
		result = 31 * result + m_totalRows;
		result = 31 * result + m_collection.hashCode();
		return result;
	}
}
