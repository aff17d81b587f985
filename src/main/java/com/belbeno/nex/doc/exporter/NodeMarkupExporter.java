package com.belbeno.nex.doc.exporter;

import com.belbeno.doc.DocumentImporter;
import com.belbeno.doc.HTMLDocumentExporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import org.xml.sax.SAXException;

/**
 * Renders content stored as the XML of a document node (a paragraph, a list, a section...) as HTML markup.
 * Content that is not such XML is shown as its plain text.
 */
public class NodeMarkupExporter
{
	/**
	 * @return The HTML of the content; empty for none.
	 */
	public String toMarkup(String content)
	{
		if (content == null || content.trim().isEmpty())
			return "";
		try
		{
			IDocElement node = new DocumentImporter().parse(new StringReader(content));
			StringWriter markup = new StringWriter();
			new HTMLDocumentExporter().outputElement(node, markup, null);
			return markup.toString();
		}
		catch (SAXException | IOException e)
		{
			return XmlTreeWalker.convertToXmlEntities(content);
		}
	}
}
