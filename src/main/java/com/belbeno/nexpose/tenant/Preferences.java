package com.belbeno.nexpose.tenant;

import com.belbeno.log.LoggerConstants;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class to carry user preferences.
 * These are non-service related preferences.
 * 
 */
public class Preferences
{

    /**
     * Column preferences are capped at three entries; every add and load path stops once the map
     * holds this many.
     */
    private static final int MAX_COLUMN_PREFERENCES = 3;
    /**
     * -1 is accepted by setRowsPerPage alongside the fixed page sizes below.
     */
    private static final int DEFAULT_ROWS_PER_PAGE = -1;
    /**
     * Insertion order is kept, so the serialized string and the iterator list columns in the order
     * they were set or loaded.
     */
    private LinkedHashMap<String, Boolean> m_columnsMap = new LinkedHashMap<String, Boolean>();

    private int m_rowsPerPage = DEFAULT_ROWS_PER_PAGE;

    /**
     * Whitelist checked by setRowsPerPage; any other value is rejected with
     * IllegalArgumentException.
     */
    private static Set<Integer> ms_validRowsPerPage = new HashSet<Integer>();

    static
    {
        ms_validRowsPerPage.add(DEFAULT_ROWS_PER_PAGE);
        ms_validRowsPerPage.add(5);
        ms_validRowsPerPage.add(10);
        ms_validRowsPerPage.add(25);
        ms_validRowsPerPage.add(50);
        ms_validRowsPerPage.add(100);
        ms_validRowsPerPage.add(500);
    }

    public Preferences()
    {

    }

    /**
     * Constructor that also loads column preferences
     * 
     * @param columnPrefs
     */
    public Preferences( String columnPrefs )
    {
        this();
        // A null string leaves no column preferences. The map is still empty here, so retain=false
        // just fills it up to the cap.
        if ( columnPrefs != null )
        {
            loadColumnsFromString( columnPrefs, false );
        }
    }

    public int numberOfColumnPreferences()
    {
        return m_columnsMap.size();
    }

    /**
     * With rememberAll the given column moves to the front and older ones follow in their order,
     * dropping whatever no longer fits; e.g. a,b,c plus new d gives d,a,b. Without it the column
     * is appended only if it is new and there is room, so an existing entry keeps its old
     * visibility.
     */
    public void addNewColumnPreference( String columnId, boolean visible, boolean rememberAll )
    {

        if ( columnId == null || columnId.isEmpty() )
        {

            throw new IllegalArgumentException( "The columnID cannot be null or empty." );

        }

        if ( rememberAll )
        {

            LinkedHashMap<String, Boolean> temp = new LinkedHashMap<String, Boolean>();

            // set the new one first
            temp.put( columnId, visible );

            for ( Map.Entry<String, Boolean> kvp : m_columnsMap.entrySet() )
            {

                if ( kvp.getKey().equals( columnId ) )
                {

                    // don't add it again since it may be in a different position
                    continue;

                }

                temp.put( kvp.getKey(), kvp.getValue() );

                // Checked after the put, so the new column at the front counts toward the cap.
                if ( temp.size() == MAX_COLUMN_PREFERENCES )
                {

                    // we filled it up ...
                    break;
                }

            }

            // switch
            m_columnsMap = temp;

        }
        else
        {

            if ( m_columnsMap.containsKey( columnId ) || m_columnsMap.size() == MAX_COLUMN_PREFERENCES )
            {

                // don't change it if it's already set there
                // or if there is no room left
                return;

            }

            m_columnsMap.put( columnId, visible );

        }

    }

    /**
     * This clears all possible preferences that are possible ...
     * on purpose.
     */
    public void clearAllPreferences()
    {

        m_columnsMap.clear();
        m_rowsPerPage = DEFAULT_ROWS_PER_PAGE;

    }

    /**
     * Loads the user preferences data from the object
     * 
     * @param columnUserPrefs
     *            format
     *            colId:Visible, colId:Visible
     */
    public void loadColumnsFromString( String columnUserPrefs, boolean retain )
    {

        if ( columnUserPrefs == null )
        {

            throw new IllegalArgumentException( "The columnUserPrefs parameter cannot be null." );

        }

        if ( columnUserPrefs.trim().isEmpty() )
        {
            return;
        }

        // split, key:value pait
        String[] prefs = columnUserPrefs.split( "," );

        LinkedHashMap<String, Boolean> temp = new LinkedHashMap<String, Boolean>();
        // iterate and set preferences
        for ( String preference : prefs )
        {

            // Entries like "a:1:x" or "a:" do not give exactly two parts and are skipped, because
            // split drops trailing empty strings.
            String[] preferenceComp = preference.split( ":" );

            if ( preferenceComp.length == 2 )
            {

                // parsed
                temp.put( preferenceComp[0], preferenceComp[1].equals( "1" ) ? true : false );

                // Counts distinct keys, so "a:1,a:0,b:1,c:1" stops after c with a,b,c.
                if ( temp.size() >= MAX_COLUMN_PREFERENCES )
                {

                    break;

                }

            }
            else
            {

                LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to evaluate preference value of ({}) for ':', skipping this preference.", preference );

            }

        }

        // we need to load the one in this instance into the temp and then replace

        if ( retain )
        {

            // we need to put the old ones in if they're with this
            for ( Map.Entry<String, Boolean> kvp : m_columnsMap.entrySet() )
            {

                if ( temp.size() >= MAX_COLUMN_PREFERENCES )
                {

                    break;

                }

                // just add it
                temp.put( kvp.getKey(), kvp.getValue() );

            }

            m_columnsMap = temp;

        }
        else
        {

            for ( Map.Entry<String, Boolean> kvp : temp.entrySet() )
            {

                if ( m_columnsMap.size() >= MAX_COLUMN_PREFERENCES )
                {

                    break;

                }

                if ( m_columnsMap.containsKey( kvp.getKey() ) )
                {

                    continue;

                }

                // just add it
                m_columnsMap.put( kvp.getKey(), kvp.getValue() );

            }

        }
    }

    /**
     * Utility for populating all the preferences related to this object
     * 
     * @param preferences
     */
    public void loadFromUserPrefs( Preferences preferences, boolean overwrite )
    {

        if ( preferences == null )
        {

            return;

        }

        // Rows per page are copied first, even when the given preferences hold no columns.
        this.setRowsPerPage( preferences.getRowsPerPage() );

        if ( preferences.numberOfColumnPreferences() == 0 )
        {

            return;

        }

        if ( overwrite )
        {

            // get a ref to the columns of the given preferences and use them
            LinkedHashMap<String, Boolean> columns = preferences.getColumnPreferences();

            // process the columns
            for ( Map.Entry<String, Boolean> kvp : m_columnsMap.entrySet() )
            {

                if ( columns.size() <= MAX_COLUMN_PREFERENCES )
                {

                    break;

                }

                // just add it
                columns.put( kvp.getKey(), kvp.getValue() );

            }

            m_columnsMap = columns;

        }
        else
        {
            // Given columns are appended only if new and while fewer than three are held; existing
            // entries keep their values.
            for ( Map.Entry<String, Boolean> kvp : preferences.getColumnPreferences().entrySet() )
            {

                if ( m_columnsMap.size() == MAX_COLUMN_PREFERENCES )
                {

                    // we don't need to add any more preferences
                    break;

                }

                if ( m_columnsMap.containsKey( kvp.getKey() ) )
                {

                    // don't re-add it
                    continue;

                }

                // have it easily available
                m_columnsMap.put( kvp.getKey(), kvp.getValue() );

            }
        }

    }

    /**
     * Returns columns as a comma seperated list
     */
    public String toColumnString()
    {

        Iterator<Map.Entry<String, Boolean>> columnIterator = m_columnsMap.entrySet().iterator();

        StringBuilder value = new StringBuilder();

        while ( columnIterator.hasNext() )
        {

            if ( value.length() > 0 )
            {

                // they can have 0 explicit set
                value.append( "," );

            }

            Map.Entry<String, Boolean> column = (Map.Entry<String, Boolean>)columnIterator.next();

            value.append( column.getKey() ).append( ":" );

            if ( column.getValue() )
            {

                value.append( "1" );
                continue;

            }

            value.append( "-1" );

        }

        return value.toString();

    }

    public int getRowsPerPage()
    {
        return m_rowsPerPage;
    }

    public void setRowsPerPage( int rowsPerPage )
    {

        if ( !ms_validRowsPerPage.contains( rowsPerPage ) )
        {

            throw new IllegalArgumentException( "The rows per page is invalid: " + rowsPerPage );

        }

        m_rowsPerPage = rowsPerPage;
    }

    /**
     * Returns an iterator to key:value pair present in the
     * columns
     */
    public Iterator<Map.Entry<String, Boolean>> getColumnIterator()
    {
        return m_columnsMap.entrySet().iterator();
    }

    /**
     * For internal use, no copies made.
     */
    private LinkedHashMap<String, Boolean> getColumnPreferences()
    {
        return m_columnsMap;
    }

}
