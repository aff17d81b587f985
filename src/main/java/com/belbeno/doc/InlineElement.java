package com.belbeno.doc;

/**
 * A document element that is laid out inside a line of text.
 */
public class InlineElement extends DocElement
{
    private static final long serialVersionUID = 1L;
}
