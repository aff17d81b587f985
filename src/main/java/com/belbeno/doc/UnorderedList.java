package com.belbeno.doc;

/**
 * A list whose items are marked with bullets.
 */
public class UnorderedList extends List
{
    private static final long serialVersionUID = 1L;
}
