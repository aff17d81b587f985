package com.belbeno.nexpose.nsc.tomcat.tags.dyntable;

import com.google.common.collect.Iterators;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.nsc.tomcat.tags.NexTagSupport;
import com.belbeno.util.StringUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.regex.Matcher;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.JspFragment;

/**
 * The loader for a dynamic table. This writes the table container and the script that loads the
 * table data from the given URI.
 */
public class DynTableLoader extends NexTagSupport
{
    private final DynTableConfiguration m_dynTableConfig = new DynTableConfiguration();

    /**
     * Sets the ID of the table.
     *
     * @param tableID
     *            The ID of the table.
     */
    public void setTableID(String tableID)
    {
        m_dynTableConfig.setTableID(tableID);
    }

    /**
     * Sets the URI that will result in JSON being returned to populate the table.
     *
     * @param uri
     *            The URI to load.
     */
    public void setUri(String uri)
    {
        m_dynTableConfig.setUri(uri);
    }

    /**
     * Sets the maximum number of rows that the table may display at one time. Only positive
     * values and -1 are passed to the table.
     *
     * @param maxRowsPerPage
     *            The maximum number of rows that the table may display at one time
     */
    public void setMaxRowsPerPage(Integer maxRowsPerPage)
    {
        m_dynTableConfig.setMaxRowsPerPage(maxRowsPerPage);
    }

    /**
     * Set to "true" to disable automatic loading of the table, to allow the calling javascript
     * code to load it.
     */
    public void setLazyLoad(String lazyLoadFunction)
    {
        m_dynTableConfig.setLazyLoadFunction(lazyLoadFunction);
    }

    /**
     * Set whether to show a modal progress bar on load/sort (as opposed to the inline progress bar)
     */
    public void setShowModalProgressBar(Boolean showModalProgressBar)
    {
        m_dynTableConfig.setShowModalProgressBar(showModalProgressBar);
    }

    /**
     * Enable or disable mouse scrolling of the table.
     */
    public void setMouseScroll(Boolean mouseScroll)
    {
        m_dynTableConfig.setMouseScroll(mouseScroll);
    }

    /**
     * Set the header description of the filter box shown at the top of the table.
     */
    public void setFilterHeader(String filterHeader)
    {
        m_dynTableConfig.setFilterHeader(filterHeader);
    }

    @Override
    public void doTag() throws IOException, JspException
    {
        // Must run before anything below reads m_requestUserProvider or m_writer.
        setup();

        User user = m_requestUserProvider.getUser();
        // Process any child tags. These will fill the DynTableConfiguration object with
        // params for the table.
        JspFragment jspBody = getJspBody();
        if (jspBody != null) {
            // Every read of m_dynTableConfig comes after this call. Moving any of them above it
            // would miss values that child tags set while the body runs.
            jspBody.invoke(m_writer);
        }

        String tableID = m_dynTableConfig.getTableID();

        // We must have a URI for the data source. This comes from the "uri" attribute or, if that
        // is empty, from the cached URI.
        String uri = m_dynTableConfig.getUri();
        // A whitespace-only uri counts as missing. The cached URI is only checked for null, so an
        // empty cached URI is accepted.
        if (uri == null || uri.trim().length() == 0) {
            uri = m_dynTableConfig.getCachedURI();
            if (uri == null) {
                throw new JspTagException("No URI or cachedURI specified for dyntable");
            }
        }

        // Load user preferences
        int maxRowsPerPage = m_dynTableConfig.getMaxRowsPerPage();

        // A stored rows-per-page preference overrides the maxRowsPerPage attribute. Only a
        // non-numeric value is caught; it is logged and the attribute value is kept.
        try {
            String rowsPerPageKey = tableID + ".rowsPerPage";
            String rowsPerPagePref = m_userRepository.getPreferences(user.getID(), rowsPerPageKey).get(rowsPerPageKey);
            if (rowsPerPagePref != null && !rowsPerPagePref.isEmpty()) {
                maxRowsPerPage = Integer.parseInt(rowsPerPagePref);
            }
        } catch (NumberFormatException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to process rows per page user preference for " + tableID, e);
        }

        // The container div has the table ID so that the table can be loaded into it.
        m_writer.write("\n<div id=\"");
        // tableID is entity-escaped for the HTML attribute, but it is written as-is into the
        // function name below. It must therefore contain only characters valid in a JavaScript
        // identifier.
        m_writer.write(XmlTreeWalker.convertToXmlEntities(tableID));
        m_writer.write("\" class=\"dynTableContainer\"></div>");

        // Now load the table. Write out the init code
        m_writer.write("\n<script type=\"text/javascript\">\n");

        String functionName = "LoadDynTable_" + tableID;
        m_writer.write("function ");
        m_writer.write(functionName);
        m_writer.write("() {\n");

        // Declare the table def.
        m_writer.write("var tableDef;\n");
        // Pull out the data before checking if there are any, so it's outside the if.
        Iterator customizeColumns = m_dynTableConfig.customizeColumnIterator();
        Iterator insertColumns = m_dynTableConfig.insertColumnIterator();
        Iterator addColumns = m_dynTableConfig.addColumnIterator();
        Iterator sortColumns = m_dynTableConfig.sortColumnIterator();
        Iterator uriParamNames = m_dynTableConfig.uriParamNameIterator();
        String postLoadFunction = m_dynTableConfig.getPostLoadFunction();
        String postDisplayFunction = m_dynTableConfig.getPostDisplayFunction();
        String loadingMsg = m_dynTableConfig.getLoadingMsg();
        String noDataMsg = m_dynTableConfig.getNoDataMsg();
        DynTableConfiguration.ParameterizedTableAttributes divAttributes = m_dynTableConfig.getDivAttributes();

        // Now output the data.
        // Build the table def. Possible members are:
        // customizeColumns: An array of configuration objects for customized columns.
        // insertColumns: An array of configuration objects for inserted columns.
        // addColumns: An array of configuration objects for added columns.
        // sortColumns: An array of objects representing columns that are to be sorted by.
        // postLoadFunction: A function which is called when a table is loaded
        // postDisplayFunction: A function which is called after a table is displayed
        // loadingMsg: The message displayed while the table is being loaded.
        // noDataMsg: The message shown when there isn't any data to display
        int wroteOption = 0;
        String sortingKey = tableID + ".sorting.columns";
        String sortingPref = m_userRepository.getPreferences(user.getID(), sortingKey).get(sortingKey);
        // When false, no object literal is opened or closed, and tableDef is passed to
        // LoadDynTableFromURI as undefined.
        final boolean hasTableDef = customizeColumns.hasNext() || insertColumns.hasNext()
                || addColumns.hasNext() || sortColumns.hasNext() || uriParamNames.hasNext()
                || postDisplayFunction != null || postLoadFunction != null
                || loadingMsg != null || noDataMsg != null || divAttributes != null
                || maxRowsPerPage > 0 || maxRowsPerPage == -1
                || m_dynTableConfig.getShowModalProgressBar() != null
                || m_dynTableConfig.getMouseScroll() != null
                || m_dynTableConfig.getFilterHeader() != null
                || (sortingPref != null && sortingPref.length() != 0);

        if (hasTableDef) {
            m_writer.write("tableDef = {\n");
        }
        // maxRowsPerPage attr
        if (maxRowsPerPage > 0 || maxRowsPerPage == -1) {
            m_writer.write("'maxRowsPerPage': '");
            m_writer.write(Integer.toString(maxRowsPerPage));
            m_writer.write("'");
            wroteOption = 1;
        }
        Boolean showModalProgressBar = m_dynTableConfig.getShowModalProgressBar();
        if (showModalProgressBar != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            m_writer.write("'showModalProgressBar': '");
            m_writer.write(Boolean.toString(showModalProgressBar));
            m_writer.write("'");
            wroteOption = 1;
        }
        Boolean mouseScroll = m_dynTableConfig.getMouseScroll();
        if (mouseScroll != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            m_writer.write("'mouseScroll': '");
            m_writer.write(Boolean.toString(mouseScroll));
            m_writer.write("'");
            wroteOption = 1;
        }
        String filterHeader = m_dynTableConfig.getFilterHeader();
        if (filterHeader != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            m_writer.write("'filterHeader': '");
            m_writer.write(StringUtils.javaScriptEscape(filterHeader));
            m_writer.write("'");
            wroteOption = 1;
        }
        // customizeColumns
        if (m_dynTableConfig.hasCustomizeColumns()) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'customizeColumns': [");
            outputJSONParams(customizeColumns, m_writer);
            m_writer.write("]");
        }
        // insertColumns
        if (m_dynTableConfig.hasInsertColumns()) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'insertColumns': [");
            outputJSONParams(insertColumns, m_writer);
            m_writer.write("]");
        }
        // addColumns
        if (m_dynTableConfig.hasAddColumns()) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'addColumns': [");
            outputJSONParams(addColumns, m_writer);
            m_writer.write("]\n");
            m_writer.write("\n");
        }
        // sortColumns
        if (sortingPref != null && sortingPref.length() != 0) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'sortColumns': [");
            final StringTokenizer tokenizer = new StringTokenizer(sortingPref, ",");
            while (tokenizer.hasMoreTokens()) {
                String columnName = tokenizer.nextToken();
                // Only the first ':' splits the entry, and everything after it must parse as an
                // int. Otherwise NumberFormatException leaves doTag, since it is not caught here.
                int indexOf = columnName.indexOf(':');
                int sortDirection = 1;
                if (indexOf != -1) {
                    sortDirection = Integer.parseInt(columnName.substring(indexOf + 1));
                    columnName = columnName.substring(0, indexOf);
                }
                m_writer.write("{");
                // A direction other than 1 or -1 writes only the name, with no direction member.
                if (sortDirection == -1) {
                    m_writer.write("'descending': '1',");
                }
                else if (sortDirection == 1) {
                    m_writer.write("'ascending': '1',");
                }
                m_writer.write("'name': '");
                m_writer.write(StringUtils.javaScriptEscape(columnName));
                m_writer.write("'}");
                // A comma goes only between entries, so the array has no trailing comma.
                if (tokenizer.hasMoreTokens()) {
                    m_writer.write(",");
                }
            }
            m_writer.write("]\n");
        }
        else if (m_dynTableConfig.hasSortColumns()) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'sortColumns': [");
            outputJSONParams(sortColumns, m_writer);
            m_writer.write("]\n");
        }
        // postLoadFunction
        if (postLoadFunction != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            // The function text is written as JavaScript source, neither quoted nor escaped.
            outputChildText("'postLoadFunction'", postLoadFunction, m_writer);
        }
        // postDisplayFunction
        if (postDisplayFunction != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            outputChildText("'postDisplayFunction'", postDisplayFunction, m_writer);
        }
        // loadingMsg
        if (loadingMsg != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'loadingMsg': '");
            // Messages are escaped here, so the message child tags store their body text as
            // rendered.
            m_writer.write(StringUtils.javaScriptEscape(loadingMsg));
            m_writer.write("'");
        }
        // noDataMsg
        if (noDataMsg != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'noDataMsg': '");
            m_writer.write(StringUtils.javaScriptEscape(noDataMsg));
            m_writer.write("'");
        }
        // divAttributes
        if (divAttributes != null) {
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }
            m_writer.write("'divAttributes': [");
            // Wrapped in a one-element iterator so the shared writer code can be reused. The
            // result is an array holding a single object.
            outputJSONParams(Iterators.singletonIterator(divAttributes), m_writer);
            m_writer.write("]\n");
        }
        // uri-params
        if (uriParamNames.hasNext()) {
            boolean isFirst = true;
            if (wroteOption != 0) {
                m_writer.write(",\n");
            }
            else {
                wroteOption = 1;
            }

            m_writer.write("'uriParams': {");

            // Names and values are escaped and quoted, e.g. {'siteID': '5'}. The same params are
            // also added to the load URI below.
            while (uriParamNames.hasNext()) {
                final String paramName = (String) uriParamNames.next();
                String value = m_dynTableConfig.getURIParamValue(paramName);

                if (isFirst) {
                    isFirst = false;
                    m_writer.write("\n'");
                }
                else {
                    m_writer.write(",\n'");
                }
                m_writer.write(StringUtils.javaScriptEscape(paramName));
                m_writer.write("': '");
                m_writer.write(StringUtils.javaScriptEscape(value));
                m_writer.write("'");
            }

            m_writer.write("}\n");
        }
        if (hasTableDef) {
            m_writer.write("};\n");
        }

        String fullUri;

        // Joins with '&' when the uri already has a query string, e.g. "data.jsp?a=1" becomes
        // "data.jsp?a=1&printDocType=0&tableID=t1".
        if (uri.indexOf('?') >= 0) {
            fullUri = uri + "&printDocType=0&tableID=" + tableID;
        } else {
            fullUri = uri + "?printDocType=0&tableID=" + tableID;
        }

        // A fresh iterator is needed because uriParamNames may already have been consumed while
        // writing uriParams above.
        final Iterator uriParamNamesForUri = m_dynTableConfig.uriParamNameIterator();
        while (uriParamNamesForUri.hasNext()) {
            final String paramName = (String) uriParamNamesForUri.next();
            final String uriParamValue = m_dynTableConfig.getURIParamValue(paramName);

            // A param already present in the URI is replaced only by a non-blank value; otherwise
            // the existing value stays.
            if (fullUri.contains(paramName + "=")) {
                if (uriParamValue != null && !uriParamValue.trim().isEmpty()) { // only replace with non-empty values
                    // regexpEscape makes the name match literally, and quoteReplacement keeps '$'
                    // and '\' in the value literal. For example, "siteID=1" with value 7 becomes
                    // "siteID=7".
                    fullUri = fullUri.replaceAll("(" + StringUtils.regexpEscape(paramName) + "=[^& ]*)",
                            Matcher.quoteReplacement(paramName + "=" + uriParamValue));
                }
            } else {
                fullUri += "&" + paramName + "=" + uriParamValue;
            }
        }

        // fullUri sits inside a single-quoted JavaScript string, hence the escaping.
        m_writer.write("LoadDynTableFromURI(document.getElementById('");
        m_writer.write(StringUtils.javaScriptEscape(tableID));
        m_writer.write("'), '");
        m_writer.write(StringUtils.javaScriptEscape(fullUri));
        m_writer.write("', tableDef);\n");
        m_writer.write("}\n");

        String lazyLoadFunction = m_dynTableConfig.getLazyLoadFunction();
        // Only the exact string "true" suppresses automatic loading. The page must then call
        // LoadDynTable_<tableID>() itself.
        if (lazyLoadFunction == null || !"true".equals(lazyLoadFunction)) {
            m_writer.write("registerOnloadListener(");
            m_writer.write(functionName);
            m_writer.write(");\n");
        }

        m_writer.write("</script>");
    }

    /**
     * Writes "label: value" with no quotes or escaping, because the value is JavaScript source
     * such as a function.
     */
    private void outputChildText(final String label, final String postFunc, final Writer writer)
        throws IOException
    {
        writer.write(label);
        writer.write(": ");
        writer.write(postFunc);
    }

    /**
     * Writes out the attributes of the ParameterizedTableAttributes objects in javascript object
     * notation. The result (with two ParameterizedTableAttributes) looks something like this:
     * {'header1': 'val1', 'header2': 'val2', 'decorator': function, 'formatter': function},
     * {'header3': 'val3', 'header4': 'val4', 'decorator': function, 'formatter': function}
     *
     * @param paramsIter
     *            An iterator over the ParameterizedTableAttributes members whose attributes are to
     *            be written as JSON.
     * @param writer
     *            The writer to use. Most of the content is pure ASCII. The non-ASCII bits come from
     *            the JSP content, so we let the given Writer do any necessary encoding.
     * @throws IOException
     *             Thrown on a write error.
     */
    private <T extends DynTableConfiguration.ParameterizedTableAttributes> void outputJSONParams(
            final Iterator<T> paramsIter, final Writer writer) throws IOException
    {
        while (paramsIter.hasNext()) {
            writer.write("\n{");

            final DynTableConfiguration.ParameterizedTableAttributes currentAttrs = paramsIter.next();
            final Iterator parameterNames = currentAttrs.parameterNameIterator();
            while (parameterNames.hasNext()) {
                final String paramName = (String) parameterNames.next();

                writer.write("'");
                writer.write(StringUtils.javaScriptEscape(paramName));
                writer.write("': ");
                final String paramValue = currentAttrs.getParameterValue(paramName);
                // Javascript function must be directly output with the 'javascript:' label stripped.
                // All other Strings must be output in quotes
                if (paramValue.startsWith("javascript:")) {
                    // 11 is the length of "javascript:", so "javascript:fmtDate" is written as
                    // fmtDate.
                    writer.write(paramValue.substring(11));
                }
                else {
                    writer.write("'");
                    writer.write(StringUtils.javaScriptEscape(paramValue));
                    writer.write("'");
                }

                // A comma goes only between parameters. The decorator, formatter and sort-key
                // members carry their own leading ", ".
                if (parameterNames.hasNext()) {
                    writer.write(",");
                }
            }

            // Add the attributes for the FormattedColumnAttributes objects.
            if (currentAttrs instanceof DynTableConfiguration.FormattedColumnAttributes) {
                final DynTableConfiguration.FormattedColumnAttributes formattedCurrentAttrs = (DynTableConfiguration.FormattedColumnAttributes) currentAttrs;
                // Write the decorator
                final Iterator decoratorIter = formattedCurrentAttrs.decoratorIterator();
                // Each entry becomes its own member. With several decorators the literal repeats
                // the key, and JavaScript keeps the last one.
                while (decoratorIter.hasNext()) {
                    String postFunc = (String) decoratorIter.next();
                    outputChildText(", 'decorator'", postFunc, writer);
                }
                // Write the formatter
                final Iterator formatterIter = formattedCurrentAttrs.formatterIterator();
                while (formatterIter.hasNext()) {
                    String postFunc = (String) formatterIter.next();
                    outputChildText(", 'formatter'", postFunc, writer);
                }
                // Write the sort keys
                final Iterator toSortKeyIter = formattedCurrentAttrs.sortKeyIterator();
                while (toSortKeyIter.hasNext()) {
                    String postFunc = (String) toSortKeyIter.next();
                    outputChildText(", 'toSortKey'", postFunc, writer);
                }
            }

            writer.write("}");
            // A comma goes only between objects, so the array has no trailing comma.
            if (paramsIter.hasNext()) {
                writer.write(",");
            }
        }
    }

    /**
     * Provides access to the DynTableConfiguration object for the dyntableLoader instance.
     *
     * @return the DynTableConfiguration object this dyntable uses
     */
    protected DynTableConfiguration getDynTableConfig() {
        return m_dynTableConfig;
    }
}
