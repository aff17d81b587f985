package com.belbeno.nexpose.nsc.controller;

import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.user.UserService;

import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

/**
 * BaseTableController provides common utility methods that can be reused by all controllers that return dyn-datatable
 * data.
 */
public abstract class BaseTableController extends AjaxController
{

    /**
     * Sentinel for a value the client has not sent yet, as on a table's first load.
     * synchronizeUserPreferences replaces it with a stored or default value.
     */
    public static final int FIRST_LOAD_INT = -1;

    public static final String SORT_DESC = "DESC";

    public static final String SORT_ASC = "ASC";

    /**
     * String form of FIRST_LOAD_INT, compared against the sort and column request parameters.
     */
    public static final String FIRST_LOAD_STRING = "-1";

    /**
     * YUI's descending marker. It is treated like SORT_DESC when deciding the sort direction.
     */
    public static final String YUI_SORT_DESC = "yui-dt-desc";

    public void setUserService(UserService userService)
    {
        m_userService = Objects.requireNonNull(userService, "The user service cannot be null.");
    }

    /**
     * Builds paging criteria from the request values, then merges them with and saves the user's
     * stored preferences for tableName.
     */
    protected PageCriteria buildPageCriteria(String sort, int recordsReturned, int firstRecord, String columnSort,
            String defaultColSort, String tableName)
    {
        PageCriteria page = new PageCriteria(recordsReturned, firstRecord);
        UserPreferences prefs = new UserPreferences();
        // Only a rows-per-page value the client actually sent is recorded as a preference.
        if (recordsReturned != FIRST_LOAD_INT)
        {
            prefs.setRowsPerPage(recordsReturned);
        }
        // A column sort is recorded only when the client named a column.
        if (!FIRST_LOAD_STRING.equals(columnSort))
        {
            // ascending unless the sort is unset or descending
            prefs.addNewColumnPreference(columnSort, !(FIRST_LOAD_STRING.equals(sort) || SORT_DESC.equalsIgnoreCase(sort)
                    || YUI_SORT_DESC.equalsIgnoreCase(sort)), true);
        }
        return this.synchronizeUserPreferences(page, tableName, defaultColSort, prefs);
    }

    protected PageCriteria synchronizeUserPreferences(PageCriteria pageCriteria, IColumnSort column, UserPreferences prefs)
    {
        return synchronizeUserPreferences(pageCriteria, column.getTableName(), column.getDefaultColumnSort(), prefs);
    }

    /**
     * Resolves -1 sentinels to real values and persists prefs for tableName on every call. A null
     * prefs is treated as an empty one.
     */
    protected PageCriteria synchronizeUserPreferences(PageCriteria pageCriteria,
            String tableName, String defaultColumnSort, UserPreferences prefs)
    {
        if (prefs == null)
        {
            prefs = new UserPreferences();
        }
        int returned = pageCriteria.getRowsPerPage();
        // When the stored preferences define no column sort, defaultColumnSort supplies one.
        prefs.loadFromUserPrefs(m_userService.getPagePreferences(tableName), false);
        if (prefs.numberOfColumnPreferences() == 0 && defaultColumnSort != null)
        {
            prefs.loadColumnsFromString(defaultColumnSort, false);
        }
        // if a non-default value is returned then use it
        if (returned != FIRST_LOAD_INT)
        {
            // Written into prefs as well, so the savePagePreferences call below persists the
            // client's choice.
            pageCriteria.setRowsPerPage(returned);
            prefs.setRowsPerPage(returned);
        }
        // otherwise fall back to the stored preference, or the default
        else if (pageCriteria.getRowsPerPage() == 0 || pageCriteria.getRowsPerPage() == FIRST_LOAD_INT)
        {
            // A stored value of 0 or less is ignored in favour of m_defaultRowsPerPage.
            int userPref = prefs.getRowsPerPage();
            if (userPref > 0)
            {
                pageCriteria.setRowsPerPage(userPref);   //overides FIRST_LOAD_INT
            }
            else
            {
                pageCriteria.setRowsPerPage(m_defaultRowsPerPage);    //overides FIRST_LOAD_INT
            }
        }
        // A start index of -1 means the first page, so it becomes offset 0.
        if (pageCriteria.getStartIndex() == FIRST_LOAD_INT)
        {
            pageCriteria.setStartIndex(0L);       //overides FIRST_LOAD_INT
        }
        m_userService.savePagePreferences(prefs, tableName);
        pageCriteria.setColumnPreferences(prefs.getColumnIterator());
        return pageCriteria;
    }

    /**
     * Retrieves criteria describing the columns that should be returned by the CSV export.
     * @param table the name of the table.
     * @return PageCriteria configured to retrieve the columns specified by the supplied table.
     */
    protected PageCriteria getCSVCriteriaForTable(String table)
    {
        // One page of Integer.MAX_VALUE rows from offset 0 covers every row. The columns follow
        // the user's saved preferences for the table.
        PageCriteria criteria = new PageCriteria(Integer.MAX_VALUE, 0L);
        UserPreferences prefs = m_userService.getPagePreferences(table);
        criteria.setColumnPreferences(prefs.getColumnIterator());
        return criteria;
    }

    protected static void prepareResponseForCSV(HttpServletResponse response, Locale locale, String filename)
    {
        response.setContentType("text/csv");
        response.setHeader("Content-Disposition", "attachment; filename=" + filename);
        // setLocale can pick a charset from the locale when none is set. Setting UTF-8 afterwards
        // makes UTF-8 the one that applies.
        response.setLocale(locale);
        response.setCharacterEncoding("UTF-8");
    }

    /**
     * Converts back-end column names to front-end names.
     *
     * @param backEndColumnName The passed in back-end column name.
     * @param possibleRelations The array of possible relations.
     * @return The front-end column name.
     *         Else return <code>null</code>.
     *
     * @deprecated This method is destined to be removed.
     */
    @Deprecated
    protected String fromBackEndToFrontEnd(String backEndColumnName, IColumnMapping[] possibleRelations)
    {
        // Matching ignores case and the first match wins. Every relation must have a non-null
        // back-end name.
        for (int i = 0; i < possibleRelations.length; i++)
        {
            if (possibleRelations[i].getBackEndColumnName().equalsIgnoreCase(backEndColumnName))
            {
                return possibleRelations[i].getFrontEndColumnName();
            }
        }
        return null;
    }

    /**
     * Converts front-end column names to back-end names.
     *
     * @param frontEndColumnName The passed in front-end column name.
     * @param possibleRelations The array of possible relations.
     * @return The back-end column name.
     *         Else return <code>null</code>.
     *
     * @deprecated This method is destined to be removed.
     */
    @Deprecated
    protected String fromFrontEndToBackEnd(String frontEndColumnName, IColumnMapping[] possibleRelations)
    {
        // Matching ignores case and the first match wins. Every relation must have a non-null
        // front-end name.
        for (int i = 0; i < possibleRelations.length; i++)
        {
            if (possibleRelations[i].getFrontEndColumnName().equalsIgnoreCase(frontEndColumnName))
            {
                return possibleRelations[i].getBackEndColumnName();
            }
        }
        return null;
    }

    /**
     * Finds the column sort corresponding to the supplied table name.
     * @param tableName the table name to match, ignoring case.
     * @param sorts the column sorts to search.
     * @return null if no IColumnSort in sorts matches tableName.
     */
    protected IColumnSort findColumnSort(String tableName, IColumnSort[] sorts)
    {
        // The first sort whose table name matches, ignoring case, is returned. Each sort must have
        // a non-null table name.
        for (IColumnSort sort : sorts)
        {
            if (sort.getTableName().equalsIgnoreCase(tableName))
            {
                return sort;
            }
        }
        return null;
    }

    protected UserService m_userService;

}
