package com.belbeno.doc;

import java.util.ArrayList;

/**
 * The child elements of a document element, in order.
 */
public class ElementList extends ArrayList<IDocElement>
{
    private static final long serialVersionUID = 1L;
}
