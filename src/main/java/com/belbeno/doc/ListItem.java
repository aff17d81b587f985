package com.belbeno.doc;

/**
 * An item of a list.
 */
public class ListItem extends ContainerBlockElement
{
    private static final long serialVersionUID = 1L;
}
