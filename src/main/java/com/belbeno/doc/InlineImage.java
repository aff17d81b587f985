package com.belbeno.doc;

/**
 * An inline picture read from an image.
 */
public abstract class InlineImage extends InlineGraphic
{
    private static final long serialVersionUID = 1L;
}
