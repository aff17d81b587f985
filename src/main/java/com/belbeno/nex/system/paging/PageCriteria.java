package com.belbeno.nex.system.paging;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

/**
 * The page of a listing that a request asks for: its size, its first row, its sort, the keys that select the
 * listing and the columns that the user shows.
 */
public class PageCriteria
{
	private int m_rowsPerPage;
	private long m_startIndex;
	private boolean m_loadAll;
	private String m_sortColumn;
	private Page.SortDirection m_sortDirection = Page.SortDirection.ASC;
	private Map<String, Object> m_keyMap = new HashMap<>();
	private Map<String, Boolean> m_columnPreferences = new LinkedHashMap<>();

	/**
	 * @param rowsPerPage The number of rows of a page.
	 * @param startIndex The index of the first row.
	 */
	public PageCriteria(int rowsPerPage, long startIndex)
	{
		m_rowsPerPage = rowsPerPage;
		m_startIndex = startIndex;
	}

	public int getRowsPerPage()
	{
		return m_rowsPerPage;
	}

	public void setRowsPerPage(int rowsPerPage)
	{
		m_rowsPerPage = rowsPerPage;
	}

	public long getStartIndex()
	{
		return m_startIndex;
	}

	public void setStartIndex(long startIndex)
	{
		m_startIndex = startIndex;
	}

	/**
	 * @return Whether every row is to be loaded, whatever the page size.
	 */
	public boolean isLoadAll()
	{
		return m_loadAll;
	}

	public void setLoadAll(boolean loadAll)
	{
		m_loadAll = loadAll;
	}

	public String getSortColumn()
	{
		return m_sortColumn;
	}

	public void setSortColumn(String sortColumn)
	{
		m_sortColumn = sortColumn;
	}

	public Page.SortDirection getSortDirection()
	{
		return m_sortDirection;
	}

	public void setSortDirection(Page.SortDirection sortDirection)
	{
		m_sortDirection = sortDirection;
	}

	/**
	 * @return The keys that select the listing, such as "siteID".
	 */
	public Map<String, Object> getKeyMap()
	{
		return m_keyMap;
	}

	public boolean hasKeys()
	{
		return !m_keyMap.isEmpty();
	}

	/**
	 * @return The sort columns in order of precedence, each with whether it sorts ascending.
	 */
	public Iterator<Map.Entry<String, Boolean>> getColumnPreferences()
	{
		return m_columnPreferences.entrySet().iterator();
	}

	public void setColumnPreferences(Map<String, Boolean> columnPreferences)
	{
		m_columnPreferences = columnPreferences;
	}

	/**
	 * @param columnPreferences The column preferences, in order: the column and whether it is visible.
	 */
	public void setColumnPreferences(Iterator<Map.Entry<String, Boolean>> columnPreferences)
	{
		m_columnPreferences = new LinkedHashMap<>();
		while (columnPreferences.hasNext())
		{
			Map.Entry<String, Boolean> preference = columnPreferences.next();
			m_columnPreferences.put(preference.getKey(), preference.getValue());
		}
	}

	/**
	 * @return The page as a Spring Data page request; every row when all are to be loaded.
	 */
	public Pageable toPageable()
	{
		int size = m_loadAll || m_rowsPerPage <= 0 ? Integer.MAX_VALUE : m_rowsPerPage;
		int page = (int)(Math.max(m_startIndex, 0) / size);
		if (m_sortColumn == null || m_sortColumn.isEmpty())
			return new PageRequest(page, size);
		Sort.Direction direction = m_sortDirection == Page.SortDirection.DESC ? Sort.Direction.DESC : Sort.Direction.ASC;
		return new PageRequest(page, size, direction, m_sortColumn);
	}
}
