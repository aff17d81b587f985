/*
 * Holds one page of a larger result set for the API: the page's items, its number and size, the
 * sort, the overall total, and the links to the first, last, next and previous pages.
 * PageResourceFactory fills every field in one pass. The item list is never null: it starts empty,
 * a null in setResources is ignored, and readers only get an unmodifiable view.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.data.domain.Sort;

/**
 * Each page resource holds the <code>resources</code> of a given <code>page</code>, together with the
 * per-page limit, the sort, the total number of available resources and the URLs of the first, last,
 * next and previous pages.
 */
public class PageResource<T extends Resource> extends Resource
{
  private int m_page;
  private int m_perPageLimit;
  /**
   * Starts as an empty immutable list so getResources works before any setResources call.
   */
  private List<T> m_resources = Collections.<T>emptyList();
  private Sort m_sort;
  private String m_firstUrl;
  private String m_lastUrl;
  private String m_nextUrl;
  private String m_previousUrl;
  private long m_totalAvailable;

  /**
   * The view wraps the list held at call time; after a later setResources, an earlier view still
   * shows the old items.
   */
  public List<T> getResources()
  {
    // read-only view
    return Collections.unmodifiableList(m_resources);
  }

  /**
   * Copies into a new list so later changes to the caller's list do not show here. A null argument
   * keeps the previous items.
   */
  public void setResources(List<? extends T> resources)
  {
    if (resources != null)
    {
      this.m_resources = new ArrayList<T>(resources);
    }
  }

  /**
   * One-based page number, as PageResourceFactory sets it; Spring's page 0 is stored as 1.
   */
  public int getPage()
  {
    return m_page;
  }

  public void setPage(int page)
  {
    this.m_page = page;
  }

  @JsonProperty("per_page")
  public int getPerPage()
  {
    return m_perPageLimit;
  }

  public void setPerPage(int pageSize)
  {
    m_perPageLimit = pageSize;
  }

  public Sort getSort()
  {
    return m_sort;
  }

  public void setSort(Sort sort)
  {
    m_sort = sort;
  }

  @JsonProperty("total_available")
  public long getTotalAvailable()
  {
    return m_totalAvailable;
  }

  public void setTotalAvailable(long totalCount)
  {
    m_totalAvailable = totalCount;
  }

  @JsonProperty("first_url")
  public String getFirstUrl()
  {
    return m_firstUrl;
  }

  public void setFirstUrl(String firstUrl)
  {
    m_firstUrl = firstUrl;
  }

  @JsonProperty("last_url")
  public String getLastUrl()
  {
    return m_lastUrl;
  }

  public void setLastUrl(String lastUrl)
  {
    m_lastUrl = lastUrl;
  }

  /**
   * Stays null on the last page, because the factory only sets it when more items remain.
   */
  @JsonProperty("next_url")
  public String getNextUrl()
  {
    return m_nextUrl;
  }

  public void setNextUrl(String nextUrl)
  {
    m_nextUrl = nextUrl;
  }

  /**
   * Stays null on page 1, because the factory only sets it when the page number is greater than 1.
   */
  @JsonProperty("previous_url")
  public String getPreviousUrl()
  {
    return m_previousUrl;
  }

  public void setPreviousUrl(String previousUrl)
  {
    m_previousUrl = previousUrl;
  }
}
