package com.belbeno.doc;

/**
 * A list whose items are numbered.
 */
public class OrderedList extends List
{
    private static final long serialVersionUID = 1L;
}
