package com.belbeno.doc;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Writer;

import com.belbeno.xml.XmlTreeWalker;

/**
 * Writes a document tree as HTML: sections as headed divisions, paragraphs, lists, tables, text
 * and links as their HTML elements. An element's "class" attribute becomes its HTML class.
 * Pictures are shown by their title.
 */
public class HTMLDocumentExporter
{
    /**
     * Writes the element as HTML to the writer, and flushes what this exporter buffered.
     *
     * @param systemId The document's base for links; not used for a single element.
     */
    public void outputElement(IDocElement element, Writer writer, String systemId) throws IOException
    {
        BufferedWriter buffered = writer instanceof BufferedWriter ? (BufferedWriter)writer : new BufferedWriter(writer);
        outputElement(element, buffered, systemId);
        buffered.flush();
    }

    /**
     * Writes the element as HTML to the writer.
     */
    public void outputElement(IDocElement element, BufferedWriter writer, String systemId) throws IOException
    {
        if (element instanceof Text)
        {
            Text text = (Text)element;
            String escaped = XmlTreeWalker.convertToXmlEntities(text.getText());
            writer.write(text.isCollapsingWhitespace() ? escaped : "<pre>" + escaped + "</pre>");
            outputChildren(element, writer, systemId);
        }
        else if (element instanceof URLLink)
        {
            writeLink(element, "href=\"" + XmlTreeWalker.convertToXmlEntities(((URLLink)element).getURL()) + "\"", writer, systemId);
        }
        else if (element instanceof XRef)
        {
            writeLink(element, "href=\"#" + XmlTreeWalker.convertToXmlEntities(((XRef)element).getRefID()) + "\"", writer, systemId);
        }
        else if (element instanceof Ref)
        {
            writer.write("<a name=\"" + XmlTreeWalker.convertToXmlEntities(((Ref)element).getRefID()) + "\"></a>");
        }
        else if (element instanceof Graphic)
        {
            String title = element instanceof Figure ? ((Figure)element).getTitle() : element instanceof InlineGraphic
                ? ((InlineGraphic)element).getTitle() : null;
            writer.write("[" + XmlTreeWalker.convertToXmlEntities(title == null ? element.getName() : title) + "]");
        }
        else if (element instanceof Section)
        {
            Section section = (Section)element;
            open("div", section, writer);
            if (section.getTitle() != null)
            {
                String number = section.getAttribute(section.getName() + "Number");
                writer.write("<h2>");
                if (section.getID() != null)
                    writer.write("<a name=\"" + XmlTreeWalker.convertToXmlEntities(section.getID()) + "\"></a>");
                writer.write(XmlTreeWalker.convertToXmlEntities(number == null ? section.getTitle() : number + " " + section.getTitle()));
                writer.write("</h2>\n");
            }
            outputChildren(element, writer, systemId);
            writer.write("</div>\n");
        }
        else if (element instanceof Table && ((Table)element).getTitle() != null)
        {
            writer.write("<p><b>" + XmlTreeWalker.convertToXmlEntities(((Table)element).getTitle()) + "</b></p>\n");
            writeBlock(element, writer, systemId);
        }
        else
        {
            writeBlock(element, writer, systemId);
        }
    }

    private void writeBlock(IDocElement element, BufferedWriter writer, String systemId) throws IOException
    {
        String tag = tagOf(element);
        if (tag == null)
        {
            outputChildren(element, writer, systemId);
            return;
        }

        open(tag, element, writer);
        outputChildren(element, writer, systemId);
        writer.write("</" + tag + ">" + (element instanceof BlockElement ? "\n" : ""));
    }

    private void writeLink(IDocElement link, String target, BufferedWriter writer, String systemId) throws IOException
    {
        writer.write("<a " + target + ">");
        if (link.hasChildren())
            outputChildren(link, writer, systemId);
        else if (((Link)link).getLinkTitle() != null)
            writer.write(XmlTreeWalker.convertToXmlEntities(((Link)link).getLinkTitle()));
        writer.write("</a>");
    }

    /**
     * Writes the children of the element in order.
     */
    protected void outputChildren(IDocElement element, BufferedWriter writer, String systemId) throws IOException
    {
        for (IDocElement child : element.getChildren())
            outputElement(child, writer, systemId);
    }

    private static void open(String tag, IDocElement element, BufferedWriter writer) throws IOException
    {
        writer.write("<" + tag);
        if (element instanceof Table && ((Table)element).isBorderEnabled())
            writer.write(" border=\"1\"");
        String cssClass = element.getAttribute("class");
        if (cssClass != null)
            writer.write(" class=\"" + XmlTreeWalker.convertToXmlEntities(cssClass) + "\"");
        writer.write(">");
    }

    /**
     * Returns the HTML tag of the element's kind, or null for an element that only holds others.
     */
    private static String tagOf(IDocElement element)
    {
        if (element instanceof Paragraph)
            return "p";
        if (element instanceof OrderedList)
            return "ol";
        if (element instanceof List)
            return "ul";
        if (element instanceof ListItem)
            return "li";
        if (element instanceof Table)
            return "table";
        if (element instanceof TableRow)
            return "tr";
        if (element instanceof TableColumnHeader)
            return "th";
        if (element instanceof TableCell)
            return "td";
        if (element instanceof Document)
            return null;
        if (element instanceof BlockElement)
            return "div";
        return null;
    }
}
