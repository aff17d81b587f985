package com.belbeno.doc;

/**
 * Turns a document tree into plain text: each block on lines of its own, list items led by "- ",
 * the cells of a table row separated by tabs, and whitespace collapsed where the text asks for it.
 */
public final class PlainTextExporter
{
    /**
     * Returns the plain text of the element and all it holds; null gives "".
     */
    public static String getPlainText(IDocElement element)
    {
        StringBuilder text = new StringBuilder();
        if (element != null)
            append(element, text);
        return text.toString();
    }

    private static void append(IDocElement element, StringBuilder text)
    {
        if (element instanceof Text)
        {
            Text run = (Text)element;
            text.append(run.isCollapsingWhitespace() ? run.getText().replaceAll("\\s+", " ") : run.getText());
        }
        else if (element instanceof Link && !element.hasChildren())
        {
            text.append(((Link)element).getLinkTitle());
        }

        boolean block = element instanceof BlockElement;
        if (block)
            newLine(text);
        if (element instanceof ListItem)
            text.append("- ");
        if (element instanceof Section && ((Section)element).getTitle() != null)
        {
            text.append(((Section)element).getTitle());
            newLine(text);
        }

        boolean firstCell = true;
        for (IDocElement child : element.getChildren())
        {
            if (element instanceof TableRow)
            {
                if (!firstCell)
                    text.append('\t');
                firstCell = false;
                text.append(getPlainText(child).trim());
            }
            else
            {
                append(child, text);
            }
        }
        if (block)
            newLine(text);
    }

    private static void newLine(StringBuilder text)
    {
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n')
            text.append('\n');
    }

    private PlainTextExporter()
    {
    }
}
