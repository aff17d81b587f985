package com.belbeno.doc;

/**
 * A document element that is laid out as a block, on lines of its own.
 */
public class BlockElement extends DocElement
{
    private static final long serialVersionUID = 1L;
}
