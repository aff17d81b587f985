package com.belbeno.doc;

/**
 * A row of {@link TableCell}s.
 */
public class TableRow extends BlockElement
{
    private static final long serialVersionUID = 1L;
}
