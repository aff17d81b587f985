/*
 * Writes a report document to a file as indented UTF-8 XML by walking its element tree
 * recursively. export opens the streams and passes the root to outputElement. For each element,
 * outputElement writes an opening tag with escaped attributes, any image markup, then the
 * children, then the closing tag; Text nodes emit only their escaped text. Figure and Graphic
 * elements get an img tag that points at a saved graphic file, and handleImageAttributes supplies
 * its width and height.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.BlockElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.Figure;
import com.belbeno.doc.Graphic;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.InlineGraphic;
import com.belbeno.doc.Text;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

public class XMLReportExporter extends DocumentReportExporter
{
	@Override
	protected void export(ILegacyReportCreationContext context, Document document, File file)
			throws FileNotFoundException, IOException, ReportException
	{
		try (OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file)))
		{
			// The writer is declared inside the stream's try, so it is closed first and its
			// buffered text reaches the file before the underlying stream closes.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8")))
			{
				outputElement(document, writer);
				writer.flush();
			}
		}
	}

	protected void outputElement(IDocElement element, BufferedWriter writer) throws IOException,
			ReportInterruptException
	{
		outputElement(element, writer, "");
	}

	protected void outputElement(IDocElement element, BufferedWriter writer, String indent)
			throws IOException, ReportInterruptException
	{
		// Checked once per visited element, so an interrupted report stops partway through the
		// tree rather than only at the end.
		ReportGenerator.checkInterrupted();
		String eleName = getTagName(element);

		if (!(element instanceof Text))
		{
			// Only tags start a new indented line; text stays inline so no whitespace is added
			// inside text content.
			writer.newLine();
			writer.write(indent);
			writer.write("<");
			writer.write(eleName);
			// Only output ele attributes if not text node

			Iterator a = element.getAttributeNames();
			while (a.hasNext())
			{
				String attribute = (String) a.next();

				writer.write(" ");
				writer.write(attribute);
				writer.write("=\"");
				String val = element.getAttribute(attribute);
				// A null attribute value is still written, as an empty attribute such as name="".
				if (val == null)
				{
					val = "";
				}
				XmlTreeWalker.convertToXmlEntities(val, writer);
				writer.write("\"");
			}

			writer.write(">");
		}
		if (element instanceof com.belbeno.doc.Text)
		{
			String textValue = ((Text) element).getText();
			if (textValue == null)
			{
				textValue = "";
			}
			XmlTreeWalker.convertToXmlEntities(textValue, writer);
		}
		else if (element instanceof com.belbeno.doc.Figure)
		{
			output((Figure) element, writer, indent + "\t");
		}
		else if (element instanceof com.belbeno.doc.Graphic)
		{
			output((InlineGraphic) element, writer, indent + "\t");
		}
		// Output children; block children get one more level of indent
		List children = element.getChildren();
		Iterator<IDocElement> iter = children.iterator();
		while (iter.hasNext())
		{
			IDocElement child = iter.next();

			if (child instanceof BlockElement)
			{
				outputElement(child, writer, indent + "\t");
			}
			else
			{
				outputElement(child, writer, indent);
			}
		}
		// Close the tag if not text node
		if (!(element instanceof Text))
		{
			// The closing tag follows the last child on the same line, with no newline or indent
			// before it.
			writer.write("</");
			writer.write(eleName);
			writer.write(">");
		}
	}

	/**
	 * Subclasses can override this to write tag names other than the element's own name.
	 */
	protected String getTagName(IDocElement element)
	{
		return element.getName();
	}

	protected void output(Figure element, BufferedWriter writer, String indent)
			throws IOException
	{
		// The graphic is written out first, and the img tag refers to the saved file by its
		// relative path.
		String path = getRelativeFilePath(saveGraphic(element));

		writer.write("<img src=\"");
		XmlTreeWalker.convertToXmlEntities(path, writer);
		writer.write("\"");
		handleImageAttributes(element, writer, indent);
		writer.write(" alt=\"");
		String alt = element.getTitle();
		// With no title, the path is used as alt text, e.g. a null title and path img/a.png give
		// alt="img/a.png".
		if (alt == null)
		{
			alt = path;
		}
		XmlTreeWalker.convertToXmlEntities(alt, writer);
		writer.write("\" />");
	}

	protected void output(InlineGraphic element, BufferedWriter writer, String indent)
			throws IOException
	{
		String path = getRelativeFilePath(saveGraphic(element));

		writer.write("<img src=\"");
		XmlTreeWalker.convertToXmlEntities(path, writer);
		writer.write("\"");
		handleImageAttributes(element, writer, indent);
		writer.write(">");
		writer.write("</img>");
	}

	protected void handleImageAttributes(Graphic element, BufferedWriter writer, String indent)
			throws IOException
	{
		// Write out width and height
		writer.write(" width=\"");
		// Width and height are written as decimal integers with no escaping.
		writer.write(Integer.toString(element.getWidth()));
		writer.write("\" height=\"");
		writer.write(Integer.toString(element.getHeight()));
		writer.write("\"");
	}
}
