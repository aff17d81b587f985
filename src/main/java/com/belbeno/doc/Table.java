package com.belbeno.doc;

/**
 * A table of {@link TableRow}s, with an optional title.
 */
public class Table extends BlockElement
{
    private static final long serialVersionUID = 1L;

    private String m_title;
    private boolean m_borderEnabled;

    public Table()
    {
    }

    public Table(String title)
    {
        m_title = title;
    }

    public String getTitle()
    {
        return m_title;
    }

    public void setTitle(String title)
    {
        m_title = title;
    }

    public boolean isBorderEnabled()
    {
        return m_borderEnabled;
    }

    public void setBorderEnabled(boolean borderEnabled)
    {
        m_borderEnabled = borderEnabled;
    }

    public int getNumRows()
    {
        return getChildren().size();
    }

    /**
     * Returns the count of cells of the widest row.
     */
    public int getNumColumns()
    {
        int columns = 0;
        for (IDocElement row : getChildren())
            columns = Math.max(columns, row.getChildren().size());

        return columns;
    }
}
