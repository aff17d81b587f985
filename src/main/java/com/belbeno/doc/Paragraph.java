package com.belbeno.doc;

/**
 * A paragraph of text and inline elements.
 */
public class Paragraph extends BlockElement
{
    private static final long serialVersionUID = 1L;

    public Paragraph()
    {
    }

    /**
     * A paragraph that holds the element.
     */
    public Paragraph(IDocElement content)
    {
        addChild(content);
    }
}
