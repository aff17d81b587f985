/*
 * Holds everything a dynamic table needs: four ordered lists of column attribute sets (customize,
 * insert, add, sort), one set of div attributes, URL-encoded URI parameters, and scalar settings
 * such as table ID, data URI, page size, callback names and messages. Child tags fill it in
 * through the add, put and set methods; readers check the has methods and walk the iterator
 * methods, which return read-only views. The nested attribute classes create their collections
 * only on first add, so a set that never received a value still yields empty iterators.
 */
package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynTableConfiguration {

  /**
   * Page size used until setMaxRowsPerPage is called.
   */
  private static final int DEFAULT_MAX_ROWS = 10;

  /**
   * Each column list keeps insertion order and allows the same attribute object more than once; 5
   * is only an initial capacity, not a limit.
   */
  private List<FormattedColumnAttributes> m_customizeColumnParams = new ArrayList<FormattedColumnAttributes>(5);
  private List<FormattedColumnAttributes> m_insertColumnParams = new ArrayList<FormattedColumnAttributes>(5);
  private List<FormattedColumnAttributes> m_addColumnParams = new ArrayList<FormattedColumnAttributes>(5);
  private List<FormattedColumnAttributes> m_sortColumnParams = new ArrayList<FormattedColumnAttributes>(5);
  /**
   * Null until a div attributes tag sets it; a later call replaces the earlier set.
   */
  private ParameterizedTableAttributes m_divAttributes;
  /**
   * Keys and values are stored already URL-encoded, and Hashtable has no fixed iteration order, so
   * parameter names come back in no defined order.
   */
  private Hashtable<String, String> m_uriParams = new Hashtable<String, String>(5);

  //basic parameters
  private String m_cachedURI;
  private String m_tableID;
  private String m_uri;
  private int m_maxRowsPerPage = DEFAULT_MAX_ROWS;
  private String m_lazyLoadFunction;
  /**
   * Boolean objects stay null until set, which lets a reader tell an unset value from false.
   */
  private Boolean m_showModalProgressBar;
  private Boolean m_mouseScroll;
  private String m_filterHeader;
  private String m_postLoadFunction;
  private String m_postDisplayFunction;
  private String m_noDataMsg;
  private String m_loadingMsg;

  public void setCachedURI(String cachedURI) {
    m_cachedURI = cachedURI;
  }

  public String getCachedURI() {
    return m_cachedURI;
  }

  /**
   * Null is rejected so iterators over these lists never yield null; the other three column add
   * methods make the same check.
   */
  public void addCustomizeColumnAttributes(FormattedColumnAttributes anonFormattedColAttrib) {
    if (anonFormattedColAttrib == null) {
      throw new IllegalArgumentException("The formatted column attributes must not be null");
    }
    m_customizeColumnParams.add(anonFormattedColAttrib);
  }

  public boolean hasCustomizeColumns() {
    return !m_customizeColumnParams.isEmpty();
  }

  /**
   * The returned iterator's remove throws UnsupportedOperationException, and adding a column while
   * iterating makes the next step throw ConcurrentModificationException.
   */
  public Iterator<FormattedColumnAttributes> customizeColumnIterator() {
    return Collections.unmodifiableList(m_customizeColumnParams).iterator();
  }

  public void addInsertColumnAttributes(FormattedColumnAttributes anonFormattedColAttrib) {
    if (anonFormattedColAttrib == null) {
      throw new IllegalArgumentException("The formatted column attributes must not be null");
    }
    m_insertColumnParams.add(anonFormattedColAttrib);
  }

  public boolean hasInsertColumns() {
    return !m_insertColumnParams.isEmpty();
  }

  public Iterator<FormattedColumnAttributes> insertColumnIterator() {
    return Collections.unmodifiableList(m_insertColumnParams).iterator();
  }

  public void addAddColumnAttributes(FormattedColumnAttributes anonFormattedColAttrib) {
    if (anonFormattedColAttrib == null) {
      throw new IllegalArgumentException("The formatted column attributes must not be null");
    }
    m_addColumnParams.add(anonFormattedColAttrib);
  }

  public boolean hasAddColumns() {
    return !m_addColumnParams.isEmpty();
  }

  public Iterator<FormattedColumnAttributes> addColumnIterator() {
    return Collections.unmodifiableList(m_addColumnParams).iterator();
  }

  public void addSortColumnAttributes(FormattedColumnAttributes anonFormattedColAttrib) {
    if (anonFormattedColAttrib == null) {
      throw new IllegalArgumentException("The formatted column attributes must not be null");
    }
    m_sortColumnParams.add(anonFormattedColAttrib);
  }

  public boolean hasSortColumns() {
    return !m_sortColumnParams.isEmpty();
  }

  public Iterator<FormattedColumnAttributes> sortColumnIterator() {
    return Collections.unmodifiableList(m_sortColumnParams).iterator();
  }

  public void setDivAttributes(ParameterizedTableAttributes divAttribs) {
    m_divAttributes = divAttribs;
  }

  public ParameterizedTableAttributes getDivAttributes() {
    return m_divAttributes;
  }

  /**
   * Both parts use UTF-8 form encoding, so "a b&c" is stored as "a+b%26c"; a repeated key replaces
   * the earlier value.
   */
  public void putURIParam(String key, String value) throws UnsupportedEncodingException {
    if (key == null) {
      throw new IllegalArgumentException("URI param name must not be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("URI param value must not be null");
    }
    // UTF-8 support is guaranteed by the Java platform, so the declared checked exception is not
    // expected in practice.
    m_uriParams.put(URLEncoder.encode(key, "UTF-8"), URLEncoder.encode(value, "UTF-8"));
  }

  public boolean hasURIParams() {
    return !m_uriParams.isEmpty();
  }

  public Iterator<String> uriParamNameIterator() {
    return Collections.unmodifiableSet(m_uriParams.keySet()).iterator();
  }

  /**
   * The name must be in its encoded form, as returned by uriParamNameIterator; a raw name such as
   * "a b" does not match the stored key "a+b" and yields null.
   */
  public String getURIParamValue(String paramName) {
    if (paramName == null) {
      throw new IllegalArgumentException("The URI param name must not be null");
    }
    return m_uriParams.get(paramName);
  }

  public String getTableID() {
    return m_tableID;
  }

  public void setTableID(String tableID) {
    m_tableID = tableID;
  }

  public String getUri() {
    return m_uri;
  }

  public void setUri(String uri) {
    m_uri = uri;
  }

  public int getMaxRowsPerPage() {
    return m_maxRowsPerPage;
  }

  /**
   * Stored as given, with no range check.
   */
  public void setMaxRowsPerPage(int maxRowsPerPage) {
    m_maxRowsPerPage = maxRowsPerPage;
  }

  public String getLazyLoadFunction() {
    return m_lazyLoadFunction;
  }

  public void setLazyLoadFunction(String lazyLoadFunction) {
    m_lazyLoadFunction = lazyLoadFunction;
  }

  public Boolean getShowModalProgressBar() {
    return m_showModalProgressBar;
  }

  public void setShowModalProgressBar(Boolean showModalProgressBar) {
    m_showModalProgressBar = showModalProgressBar;
  }

  public Boolean getMouseScroll() {
    return m_mouseScroll;
  }

  public void setMouseScroll(Boolean mouseScroll) {
    m_mouseScroll = mouseScroll;
  }

  public String getPostDisplayFunction() {
    return m_postDisplayFunction;
  }

  public void setPostDisplayFunction(String postDisplayFunction) {
    m_postDisplayFunction = postDisplayFunction;
  }

  public String getPostLoadFunction() {
    return m_postLoadFunction;
  }

  public void setPostLoadFunction(String postLoadFunction) {
    m_postLoadFunction = postLoadFunction;
  }

  public String getNoDataMsg() {
    return m_noDataMsg;
  }

  public void setNoDataMsg(String noDataMsg) {
    m_noDataMsg = noDataMsg;
  }

  public String getLoadingMsg() {
    return m_loadingMsg;
  }

  public void setLoadingMsg(String loadingMsg) {
    m_loadingMsg = loadingMsg;
  }

  public String getFilterHeader() {
    return m_filterHeader;
  }

  public void setFilterHeader(String filterHeader) {
    m_filterHeader = filterHeader;
  }

  /**
   * Name-value pairs kept in a map that is created on the first add.
   */
  public static class ParameterizedTableAttributes {
    private Map<String, String> m_params;

    /**
     * Hashtable also rejects a null value, with NullPointerException rather than
     * IllegalArgumentException; a repeated name replaces its value.
     */
    protected void addParameter(String name, String value) {
      if (name == null) {
        throw new IllegalArgumentException("The parameter name must not be null");
      }
      if (m_params == null) {
        m_params = new Hashtable<String, String>(5);
      }
      m_params.put(name, value);
    }

    protected Iterator<String> parameterNameIterator() {
      // With nothing added the map was never created, so an empty iterator is returned instead.
      if (m_params == null) {
        return Collections.<String>emptyIterator();        
      }
      return Collections.unmodifiableSet(m_params.keySet()).iterator();
    }

    protected String getParameterValue(String paramName) {      
      // Returns null both for an unknown name and when nothing was ever added, so a caller cannot
      // tell these cases apart here.
      if (paramName == null || m_params == null) {
        return null;
      }
      return m_params.get(paramName);
    }
  }

  /**
   * Adds three string lists to the parameters (decorators, sort keys and formatters), each kept in
   * insertion order with duplicates allowed.
   */
  public static class FormattedColumnAttributes extends ParameterizedTableAttributes {
    private List<String> m_decorators;
    private List<String> m_sortKeys;
    private List<String> m_formatters;

    protected void addDecorator(String decorator) {
      // Null entries are dropped silently rather than rejected, unlike the outer class's column
      // add methods; sort keys and formatters behave the same way.
      if (decorator == null) {
        return;
      }
      if (m_decorators == null) {
        m_decorators = new ArrayList<String>(5);
      }
      m_decorators.add(decorator);
    }

    protected Iterator<String> decoratorIterator() {
      // An empty iterator when nothing was added, so callers need no null check.
      if (m_decorators == null) {
        return Collections.<String>emptyIterator();        
      }
      return Collections.unmodifiableList(m_decorators).iterator();
    }

    protected void addSortKey(String key) {
      if (key == null) {
        return;
      }
      if (m_sortKeys == null) {
        m_sortKeys = new ArrayList<String>(5);
      }
      m_sortKeys.add(key);
    }

    protected Iterator<String> sortKeyIterator() {
      if (m_sortKeys == null) {
        return Collections.<String>emptyIterator();        
      }
      return Collections.unmodifiableList(m_sortKeys).iterator();
    }

    protected void addFormatter(String formatter) {
      if (formatter == null) {
        return;
      }
      if (m_formatters == null) {
        m_formatters = new ArrayList<String>(5);
      }
      m_formatters.add(formatter);
    }

    protected Iterator<String> formatterIterator() {
      if (m_formatters == null) {
        return Collections.<String>emptyIterator();        
      }
      return Collections.unmodifiableList(m_formatters).iterator();
    }
  }
}
