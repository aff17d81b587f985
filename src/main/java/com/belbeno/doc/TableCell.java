package com.belbeno.doc;

/**
 * A cell of a table row.
 */
public class TableCell extends ContainerBlockElement
{
    private static final long serialVersionUID = 1L;
}
