package com.belbeno.doc;

/**
 * A heading cell of a table column.
 */
public class TableColumnHeader extends TableCell
{
    private static final long serialVersionUID = 1L;
}
