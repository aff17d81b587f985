package com.belbeno.doc;

/**
 * A block that holds other blocks.
 */
public class ContainerBlockElement extends BlockElement
{
    private static final long serialVersionUID = 1L;
}
