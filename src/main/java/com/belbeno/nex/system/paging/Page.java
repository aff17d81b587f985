package com.belbeno.nex.system.paging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One page of a listing: its rows, the number of rows of the whole listing, and the page criteria that it
 * answers.
 *
 * @param <T> The type of a row.
 */
public class Page<T>
{
	/**
	 * The direction of a sort.
	 */
	public enum SortDirection
	{
		ASC,
		DESC;

		/**
		 * @param direction "asc" or "desc", in any case.
		 * @return The direction; ascending for any other value.
		 */
		public static SortDirection fromString(String direction)
		{
			return "desc".equalsIgnoreCase(direction) ? DESC : ASC;
		}
	}

	private final long m_totalRecords;
	private List<T> m_records;
	private int m_rowsPerPage;
	private long m_startIndex;
	private String m_sortColumn;
	private SortDirection m_sortDirection;

	/**
	 * @param totalRecords The number of rows of the whole listing.
	 * @param records The rows of this page.
	 * @param criteria The criteria of this page.
	 */
	public Page(long totalRecords, Collection<T> records, PageCriteria criteria)
	{
		m_totalRecords = totalRecords;
		m_records = new ArrayList<>(records);
		m_rowsPerPage = criteria.getRowsPerPage();
		m_startIndex = criteria.getStartIndex();
		m_sortColumn = criteria.getSortColumn();
		m_sortDirection = criteria.getSortDirection();
	}

	public static <T> Page<T> buildPage(long totalRecords, Collection<T> records, PageCriteria criteria)
	{
		return new Page<>(totalRecords, records, criteria);
	}

	/**
	 * @return A page without rows.
	 */
	public static <T> Page<T> emptyPage(PageCriteria criteria)
	{
		return new Page<>(0, new ArrayList<T>(), criteria);
	}

	public long getTotalRecords()
	{
		return m_totalRecords;
	}

	public List<T> getRecords()
	{
		return m_records;
	}

	public void setRecords(Collection<T> records)
	{
		m_records = new ArrayList<>(records);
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

	public String getSortColumn()
	{
		return m_sortColumn;
	}

	public void setSortColumn(String sortColumn)
	{
		m_sortColumn = sortColumn;
	}

	public SortDirection getSortDirection()
	{
		return m_sortDirection;
	}

	public void setSortDirection(SortDirection sortDirection)
	{
		m_sortDirection = sortDirection;
	}

	/**
	 * @param sortDirection The name of a sort direction, "ASC" or "DESC".
	 */
	public void setSortDirection(String sortDirection)
	{
		m_sortDirection = SortDirection.valueOf(sortDirection);
	}
}
