package com.belbeno.doc;

/**
 * A row of {@link TableCell}s.
 */
public class TableRow extends BlockElement
{
    private static final long serialVersionUID = 1L;

    public TableRow()
    {
    }

    /**
     * A row of the given style class ("class" attribute; none when null).
     */
    public TableRow(String styleClass)
    {
        setAttribute("class", styleClass);
    }
}
