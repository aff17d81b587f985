package com.belbeno.doc;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import com.belbeno.xml.XmlTreeWalker;

/**
 * Writes a document tree as XML, which {@link DocumentImporter} reads back: each element as a tag
 * of its name with its attributes, the text of a {@link Text} as the tag's content, and the titles,
 * IDs and URLs of sections, tables and links as the attributes "title", "id", "refID" and "url".
 * Pictures cannot be written.
 */
public final class DocumentExporter
{
    /**
     * Returns the XML of the element.
     *
     * @param fragment Leaves out the XML declaration.
     * @param indent Puts each element on a line of its own, indented by its depth.
     */
    public static String export(IDocElement element, boolean fragment, boolean indent) throws IOException, DocumentExportException
    {
        StringWriter writer = new StringWriter();
        if (!fragment)
            writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (indent ? "\n" : ""));
        write(element, writer, indent ? "" : null);
        return writer.toString();
    }

    private static void write(IDocElement element, Writer writer, String indent) throws IOException, DocumentExportException
    {
        if (element instanceof Graphic)
            throw new DocumentExportException("A picture (" + element.getName() + ") cannot be written as XML.");

        if (indent != null)
            writer.write(indent);
        writer.write("<" + element.getName());
        if (element instanceof Section)
        {
            attribute(writer, "title", ((Section)element).getTitle());
            attribute(writer, "id", ((Section)element).getID());
        }
        else if (element instanceof Table)
        {
            attribute(writer, "title", ((Table)element).getTitle());
        }
        else if (element instanceof Document)
        {
            attribute(writer, "title", ((Document)element).getTitle());
        }
        else if (element instanceof Link)
        {
            attribute(writer, "title", ((Link)element).getLinkTitle());
            if (element instanceof URLLink)
                attribute(writer, "url", ((URLLink)element).getURL());
            if (element instanceof XRef)
                attribute(writer, "refID", ((XRef)element).getRefID());
        }
        else if (element instanceof Ref)
        {
            attribute(writer, "refID", ((Ref)element).getRefID());
        }
        for (Iterator<String> names = element.getAttributeNames(); names.hasNext(); )
        {
            String name = names.next();
            if (!DocumentImporter.isBuiltIn(element, name))
                attribute(writer, name, element.getAttribute(name));
        }
        writer.write(">");

        if (element instanceof Text)
            writer.write(XmlTreeWalker.convertToXmlEntities(((Text)element).getText()));

        String childIndent = indent == null ? null : indent + "  ";
        if (indent != null && element.hasChildren())
            writer.write("\n");
        for (IDocElement child : element.getChildren())
            write(child, writer, childIndent);
        if (indent != null && element.hasChildren())
            writer.write(indent);

        writer.write("</" + element.getName() + ">");
        if (indent != null)
            writer.write("\n");
    }

    private static void attribute(Writer writer, String name, String value) throws IOException
    {
        if (value != null)
            writer.write(" " + name + "=\"" + XmlTreeWalker.convertToXmlEntities(value) + "\"");
    }

    private DocumentExporter()
    {
    }
}
