package com.belbeno.doc;

/**
 * A list of {@link ListItem}s.
 */
public class List extends BlockElement
{
    private static final long serialVersionUID = 1L;
}
