/*
 * Turns a document element tree into one HTML file, with stylesheets inlined and graphics saved as
 * separate files. initialize must run first: it resolves the stylesheet directory and loads the
 * chart font face for the report locale. export then reads the export properties, registers the
 * report fonts, opens the output file and calls outputElement. outputElement writes the HTML head
 * and then walks the tree: the dispatcher picks an output overload by each element's runtime type,
 * and handleChildren recurses into children. m_urlsAsText is reset on each export and read while
 * links are written.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.BlockElement;
import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.DocElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.ElementList;
import com.belbeno.doc.Figure;
import com.belbeno.doc.Graphic;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.ImageFile;
import com.belbeno.doc.InlineGraphic;
import com.belbeno.doc.Link;
import com.belbeno.doc.List;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.OrderedList;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Ref;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableColumnHeader;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.XRef;
import com.belbeno.i18n.CharSets;
import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.plugin.ISolutionReference;
import com.belbeno.nexpose.plugin.SolutionLink;
import com.belbeno.ui.ImageUtils;
import com.belbeno.util.StringUtils;
import com.belbeno.xml.XmlTreeWalker;

import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

public class HTMLReportExporter extends DocumentReportExporter
{
    /**
     * Set again at the start of every export, so a value never carries over between exports; when
     * true, each URL link is followed by its URL as visible text.
     */
    private boolean m_urlsAsText = true;
    /**
     * Remains null until initialize runs. Stylesheet names from the HTMLStylesheets property are
     * resolved against it and must stay inside it.
     */
    private File m_styleSheetDir = null;
    /**
     * Resource bundle base name. It is loaded for the report locale so that each locale can name
     * its own chart font face.
     */
    private static String CHART_FONTS_BUNDLE = "com.belbeno.nexpose.report.chartfonts";
    private static String CHART_DEFAULT_FACE = "chart.defaultFace";
    /**
     * Face name set on every ChartFigure in saveGraphic. It stays null if initialize was never
     * called.
     */
    private String m_chartDefaultFace;

    @Override
    public void initialize(ILegacyReportCreationContext context) {
        // The directory is a sibling of the locator's root: a root of X/nsc gives
        // X/shared/stylesheets.
        m_styleSheetDir = new File(context.getNSCLocator().getRootDir().getParentFile(), "shared/stylesheets");
        // ResourceBundle.getString throws MissingResourceException if no bundle for the locale
        // chain defines the key, so initialize fails rather than leaving a null face.
        m_chartDefaultFace = ResourceBundle.getBundle(CHART_FONTS_BUNDLE, context.getReportLocale()).getString(CHART_DEFAULT_FACE);
    }

    @Override
    protected void export(ILegacyReportCreationContext context, Document document, File outputFile)
        throws FileNotFoundException, IOException, ReportException {
        // Only the exact text "false", in any case, turns printed URLs off; a missing value or any
        // other value leaves them on.
        String urlsAsTextStr = getProperty("urlsAsText");
        m_urlsAsText = true;
        if (urlsAsTextStr != null && urlsAsTextStr.equalsIgnoreCase("false"))
        {
            m_urlsAsText = false;
        }

        // Register the report fonts with the local graphics environment
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // Runs on every export and registers each font the report font service returns, before any
        // graphic is saved during output.
        NexsharedAvoidUsingMeBeanProvider.getReportFontService().getAllFonts().stream()
            .forEach(ge::registerFont);

        // OutputStreamWriter is built without a charset, so it uses the platform default encoding.
        // The try-with-resources closes the writer and the file stream even when output throws.
        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out))) {
            outputElement(document, bw);
            // Flushed explicitly before the writers close, so the whole buffered body reaches the
            // file.
            bw.flush();
        }
    }

    /**
     * Adapter for callers that hold a plain Writer. It wraps the writer in a BufferedWriter and
     * flushes without closing, so the caller's writer stays open and receives all output.
     */
    protected void outputElement(Document document, Writer writer)
        throws IOException, ReportInterruptException {
        BufferedWriter bw = new BufferedWriter(writer);
        outputElement(document, bw);
        bw.flush();
    }

    /**
     * Writes the complete page in this order: optional doc type, HEAD with optional charset META,
     * inlined stylesheets and TITLE, then BODY holding the rendered tree.
     */
    protected void outputElement(Document doc, BufferedWriter writer)
        throws IOException, ReportInterruptException {

        // When set, the doc type value is written as-is, with no escaping, before the HTML tag.
        String docType = getProperty("HTMLDocType");

        if (docType != null) {
            writer.write(docType);
            writer.newLine();
        }

        writer.write("<HTML>");
        writer.newLine();
        writer.write("<HEAD>");
        writer.newLine();

        String writeCharsetProperty = getProperty("HTMLWriteCharset");
        // Compared case-insensitively, so "TRUE" and "true" both add the META tag, and any other
        // value omits it.
        if (writeCharsetProperty != null &&
            writeCharsetProperty.toLowerCase().equals("true"))
        {
            writer.write("<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=");
            // The charset name comes from CharSets. The bytes themselves are written in the
            // OutputStreamWriter's encoding chosen in export.
            writer.write(CharSets.getLocalStdName());
            writer.write("\">");
            writer.newLine();
        }

        String sheets = getProperty("HTMLStylesheets");
        String sheetNames;

        // There are three cases. With no property, one default sheet is inlined. With a blank
        // property, sheetNames becomes null and no STYLE block is written. Otherwise the trimmed
        // list is used.
        if (sheets == null) // default behavior
        {
            sheetNames = "htmlrept.css";
        }
        else
        {
            sheetNames = sheets.trim();

            if (sheetNames.length() == 0)
            {
                sheetNames = null;
            }
        }
        if (sheetNames != null) {
            // Names are split on ';' and each is trimmed: " a.css ; b.css" gives "a.css" and
            // "b.css", each inlined in its own STYLE block in list order.
            StringTokenizer tokens = new StringTokenizer(sheetNames, ";");
            while (tokens.hasMoreTokens()) {
                String sheetName = tokens.nextToken().trim();
                // getCanonicalFile resolves "." and ".." segments before the directory check, so a
                // name such as "../x.css" is compared by its real location.
                File sheetFile = new File(m_styleSheetDir, sheetName).getCanonicalFile();

                // IOTools.under compares the resolved file with m_styleSheetDir, and any result
                // other than -1 aborts the whole export with an IOException instead of skipping
                // the name.
                if (IOTools.under(sheetFile, m_styleSheetDir) != -1) {
                    throw new IOException("Illegal stylsheet reference: " + sheetName);
                }
                else if (!sheetFile.isFile() || !sheetFile.canRead()) {
                    // A missing or unreadable sheet is skipped silently, and no empty STYLE block
                    // is written for it.
                    continue;
                }

                writer.write("<STYLE TYPE=\"text/css\">");
                writer.newLine();

                // The sheet is read in the platform default encoding and copied unchanged into the
                // page, with no escaping. The reader is closed even when the copy fails.
                try (BufferedReader stylesheet = new BufferedReader(new InputStreamReader(new FileInputStream(sheetFile)))) {
                    IOTools.pipeReader(stylesheet, writer);
                }

                writer.write("</STYLE>");
                writer.newLine();
            }
        }

        writer.write("\t<TITLE>");
        // Escaped, so markup characters in the document title appear as text in the browser title
        // bar.
        XmlTreeWalker.convertToXmlEntities(doc.getTitle(), writer);
        writer.write("</TITLE>");
        writer.newLine();

        writer.newLine();
        writer.write("</HEAD>");
        writer.newLine();
        writer.write("<BODY>");
        writer.newLine();
        // The document root goes through the type dispatcher with an empty indent, and every
        // nested element is written from there.
        outputElement(doc, writer, "");
        writer.newLine();
        writer.write("</BODY>");
        writer.newLine();
        writer.write("</HTML>");
        writer.newLine();

    }

    /**
     * Same wrapping as the Document adapter: it buffers, renders one element and flushes without
     * closing the caller's writer.
     */
    protected void outputElement(IDocElement element, Writer writer, String indent)
        throws IOException, ReportInterruptException {
        BufferedWriter bw = new BufferedWriter(writer);
        outputElement(element, bw, indent);
        bw.flush();
    }

    /**
     * The interrupt check runs once per element visited, so a cancelled report stops partway
     * through the tree by throwing ReportInterruptException. Output already written stays in the
     * writer.
     */
    protected void outputElement(IDocElement element, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        ReportGenerator.checkInterrupted();
        // Only the attribute value "1" wraps the element's output in a highlight DIV; "true" or
        // any other value does not.
        boolean highlight = "1".equals(element.getAttribute("highlight"));

        if (highlight) {
            writer.write("<DIV CLASS=\"highlight\">");
        }

        // The first matching instanceof branch wins. A branch for a subtype must therefore come
        // before any branch for its supertype, or the subtype's output method is never reached.
        if (element instanceof Text) {
            output((Text) element, writer, indent);
        }
        else if (element instanceof Figure) {
            output((Figure) element, writer, indent);
        }
        else if (element instanceof Paragraph) {
            output((Paragraph) element, writer, indent);
        }
        else if (element instanceof List) {
            output((List) element, writer, indent);
        }
        else if (element instanceof ListItem) {
            output((ListItem) element, writer, indent);
        }
        else if (element instanceof Section) {
            output((Section) element, writer, indent);
        }
        else if (element instanceof Link) {
            output((Link) element, writer, indent);
        }
        else if (element instanceof Ref) {
            output((Ref) element, writer, indent);
        }
        else if (element instanceof InlineGraphic) {
            output((InlineGraphic) element, writer, indent);
        }
        else if (element instanceof Table) {
            output((Table) element, writer, indent);
        }
        else if (element instanceof TableRow) {
            output((TableRow) element, writer, indent);
        }
        else if (element instanceof TableColumnHeader) {
            output((TableColumnHeader) element, writer, indent);
        }
        else if (element instanceof TableCell) {
            output((TableCell) element, writer, indent);
        }
        else // everything else
        {
            // Elements of any type not listed produce no markup of their own. Only their children
            // are rendered.
            handleChildren(element, writer, indent);
        }

        if (highlight) {
            writer.write("</DIV>");
        }
    }

    protected void handleChildren(IDocElement element, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {

        // Children are rendered in list order, and each one goes back through the dispatcher, so
        // nesting of any depth is handled by recursion.
        for (Iterator it = element.getChildren().iterator(); it.hasNext(); ) {
            IDocElement child = (IDocElement) it.next();
            // The preformat flag is read from the parent, with value "1". When it is set, block
            // children keep the parent's indent instead of gaining a tab.
            boolean preFormat = "1".equals(element.getAttribute("preformat"));

            if ((child instanceof BlockElement) && !preFormat) {
                outputElement(child, writer, indent + '\t');
            }
            else {
                outputElement(child, writer, indent);
            }
        }
    }

    /**
     * Null text is treated as empty, so only the optional SPAN and the children are written. The
     * children follow the text and sit outside the SPAN.
     */
    protected void output(Text text, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {

        String data = text.getText();

        if (data == null) {
            data = "";
        }

        // hasAttribute only checks that the class attribute is present. handleStyleAttributes
        // writes CLASS only when the value is non-blank, so a blank class gives a SPAN with no
        // CLASS.
        if (text.hasAttribute("class")) {
            writer.write("<SPAN ");
            handleStyleAttributes(text, writer, indent);
            writer.write(">");
        }

        String preformat = text.getAttribute("preformat");

        // Only the exact, case-sensitive value "true" selects the preformatted escaper. Any other
        // value goes through XmlTreeWalker.
        if ((preformat != null) && preformat.equals("true")) {
            writePreformattedHTML(data, writer, indent);
        }
        else // write normal text
        {
            XmlTreeWalker.convertToXmlEntities(data, writer);
        }

        if (text.hasAttribute("class")) {
            writer.write("</SPAN>");
        }

        handleChildren(text, writer, indent);
    }

    /**
     * Characters are escaped in place. start marks the first character not yet written, and each
     * pending run is flushed before its entity. For example, "a<b" writes "a", then "&lt;", then
     * "b".
     */
    protected void writePreformattedHTML(String text, BufferedWriter writer, String indent)
        throws IOException {
        // start is the first character not yet written, and end is the current index. Plain
        // characters are not written one by one; they build up as the run start..end-1.
        char[] data = text.toCharArray();
        int length = data.length;
        char ch = 0;
        boolean nextTab = true;
        int start = 0, end = 0;

        for (end = 0; end < length; ++end) {
            boolean wasTab = nextTab;
            nextTab = (ch == '\r') || (ch == '\n') ||
                (wasTab && (ch == ' ')) || (ch == '\t');
            ch = data[end];

            switch (ch) {
            case '<': // HTML
                if (start != end) {
                    writer.write(data, start, end - start);
                }

                // Moving start past the escaped character drops it from the next plain run, since
                // the entity has already been written in its place.
                start = end + 1;
                writer.write("&lt;");
                break;
            case '>': // HTML
                if (start != end) {
                    writer.write(data, start, end - start);
                }

                start = end + 1;
                writer.write("&gt;");
                break;
            case '&': // HTML
                if (start != end) {
                    writer.write(data, start, end - start);
                }

                start = end + 1;
                writer.write("&amp;");
                break;
            // Quotes are escaped as well, so the same escaper is fit for text placed inside
            // attribute values.
            case '\'': // XML
                if (start != end) {
                    writer.write(data, start, end - start);
                }

                start = end + 1;
                writer.write("&#39;");
                break;
            case '\"': // XML
                if (start != end) {
                    writer.write(data, start, end - start);
                }

                start = end + 1;
                writer.write("&quot;");
                break;
            default:

                // Every character above 126 becomes a decimal reference, for example 'é' (233)
                // becomes "&#233;", so the output does not depend on the file encoding.
                if (ch > 126) {
                    if (start != end) {
                        writer.write(data, start, end - start);
                    }

                    start = end + 1;
                    writer.write("&#");
                    writer.write(Integer.toString(ch));
                    writer.write(";");
                    break;
                }

                break;
            } // end switch
        } // end for

        // Writes the final plain run after the loop. For "ab<cd", "ab" goes before "&lt;", and
        // "cd" is written here.
        if (start != end) {
            writer.write(data, start, end - start);
        }
    }

    /**
     * A figure is an IMG inside a block DIV. saveGraphic writes the image data to its own file,
     * and the IMG SRC holds that file's relative path, escaped.
     */
    protected void output(Figure figure, BufferedWriter writer, String indent)
        throws IOException {
        enterBlockDiv(figure, writer, indent);

        File gfile = saveGraphic(figure);
        String fileName = getRelativeFilePath(gfile);

        writer.write("<IMG SRC=\"");
        XmlTreeWalker.convertToXmlEntities(fileName, writer);
        writer.write("\"");
        handleImageAttributes(figure, writer, indent);
        handleStyleAttributes(figure, writer, indent);
        writer.write(" ALT=\"");

        String altText = figure.getTitle();
        // With no figure title, the ALT text falls back to the image's relative file path, so ALT
        // is never empty.
        if (altText == null) {
            altText = fileName;
        }

        XmlTreeWalker.convertToXmlEntities(altText, writer);

        writer.write("\" />");

        exitBlockDiv(figure, writer, indent);
    }

    /**
     * Unlike a figure, an inline graphic has no block DIV and no ALT text. Its children are
     * written between an opening IMG tag and a closing IMG tag.
     */
    protected void output(InlineGraphic ig, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        String fileName = getRelativeFilePath(saveGraphic(ig));

        writer.write("<IMG SRC=\"");
        XmlTreeWalker.convertToXmlEntities(fileName, writer);
        writer.write("\"");
        handleImageAttributes(ig, writer, indent);
        handleStyleAttributes(ig, writer, indent);
        writer.write(">");
        handleChildren(ig, writer, indent);
        writer.write("</IMG>");
    }

    protected void output(Paragraph par, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        writer.newLine();
        writer.write("<P");
        handleStyleAttributes(par, writer, indent);
        writer.write(">");

        boolean pre = false;

        // Trimmed and compared case-insensitively, so " TRUE " also counts. This differs from the
        // exact "true" test used for Text.
        String preAtt = par.getAttribute("preformat");

        if ((preAtt != null) &&
            preAtt.trim().equalsIgnoreCase("true")) {
            pre = true;
        }

        if (pre) {
            // PRE sits inside the P, so the paragraph's CLASS still applies while its children
            // keep their whitespace.
            writer.write("<PRE>");
        }

        handleChildren(par, writer, indent);

        if (pre) {
            writer.write("</PRE>");
        }

        writer.write("</P>");
    }

    protected void output(List list, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        enterBlockDiv(list, writer, indent);

        String listTag = "UL";

        // OrderedList gives OL. Every other List, whatever its subtype, gives UL.
        if (list instanceof OrderedList) {
            listTag = "OL";
        }

        writer.newLine();
        writer.write('<');
        writer.write(listTag);
        handleStyleAttributes(list, writer, indent);
        writer.write('>');
        handleChildren(list, writer, indent);
        writer.write("</");
        writer.write(listTag);
        writer.write('>');
        exitBlockDiv(list, writer, indent);
    }

    protected void output(ListItem item, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        writer.newLine();
        writer.write("<LI");
        handleStyleAttributes(item, writer, indent);
        writer.write('>');
        handleChildren(item, writer, indent);
        writer.write("</LI>");
    }

    protected void output(Section section, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {

        // The attribute names are built from the element name: a section named "chapter" reads
        // "chapterNumber" and "chapterLevel".
        String numberStr = section.getAttribute(section.getName() + "Number");
        String levelStr = section.getAttribute(section.getName() + "Level");
        String title = section.getTitle();
        int level;

        if (levelStr == null) {
            // When no explicit level is given, the level is derived from the number: "2.3.1" holds
            // two dots, which gives level 3. With no number string the level comes from
            // getLevel(null) + 1.
            level = getLevel(numberStr) + 1;
        }
        else {
            // An explicit level must be a decimal integer, or Integer.parseInt throws
            // NumberFormatException and the export fails.
            level = Integer.parseInt(levelStr);
        }

        // Clamped to the valid HTML heading range: a level of 0 becomes H1, and a level of 9
        // becomes H6.
        if (level <= 0) {
            level = 1;
        }
        else if (level > 6) {
            level = 6;
        }

        levelStr = Integer.toString(level);

        writer.newLine();
        writer.write("<H");
        writer.write(levelStr);

        // Without its own class, the heading gets name plus level as its class: "chapter" at level
        // 3 gives CLASS="chapter3".
        if (!handleStyleAttributes(section, writer, indent)) {
            writer.write(" CLASS=\"");
            XmlTreeWalker.convertToXmlEntities(section.getName(), writer);
            writer.write(Integer.toString(level));
            writer.write("\"");
        }

        writer.write(">");

        String id = section.getID();

        if (id != null) {
            writer.write("<A NAME=\"");
            // The ID goes into the NAME attribute without escaping, and the anchor wraps the
            // number and the title so that XRef links can point to it.
            writer.write(id);
            writer.write("\">");
        }

        if (numberStr != null) {
            // The number is written in its own SPAN with class name + "Number" + level, for
            // example "chapterNumber3", so CSS can style it apart from the title.
            writer.write("<SPAN CLASS=\"");
            XmlTreeWalker.convertToXmlEntities(section.getName(), writer);
            writer.write("Number");
            writer.write(levelStr);
            writer.write("\">");
            XmlTreeWalker.convertToXmlEntities(numberStr, writer);
            writer.write("</SPAN> ");
        }

        if (title != null) {
            XmlTreeWalker.convertToXmlEntities(title, writer);
        }

        if (id != null) {
            writer.write("</A>");
        }

        writer.write("</H");
        writer.write(levelStr);
        writer.write('>');
        // The heading is written before the section's block DIV. Only the section's children go
        // inside the DIV.
        enterBlockDiv(section, writer, indent);
        handleChildren(section, writer, indent);
        exitBlockDiv(section, writer, indent);
    }

    protected void output(Link hyperLink, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        if (hyperLink instanceof URLLink) {
            String linkTitle = hyperLink.getLinkTitle();
            String url = ((URLLink) hyperLink).getURL();

            // A URL link with no URL writes nothing at all, not even its children. A warning is
            // logged instead.
            if (url == null) {
                LoggerConstants.DEFAULT_LOGGER.warn("BAD URLLINK: " + linkTitle + " :: " + ((URLLink) hyperLink).toString());
                return;
            }

            writer.newLine();
            writer.write("<A HREF=\"");
            XmlTreeWalker.convertToXmlEntities(url, writer);
            writer.write("\"");

            if (linkTitle != null) {
                writer.write(" TITLE=\"");
                XmlTreeWalker.convertToXmlEntities(linkTitle, writer);
                writer.write("\"");
            }

            handleStyleAttributes(hyperLink, writer, indent);
            writer.write(">");

            String title = linkTitle;

            // The URL becomes the visible text only when the link title is blank and the link has
            // no direct child with non-blank text.
            if (((title == null) || (title.trim().length() == 0)) &&
                !containsText((URLLink) hyperLink)) {
                title = url;
            }

            // Title text is written only when the link has no children. Any children are rendered
            // as the link content after it.
            if (!hyperLink.hasChildren() && (title != null)) {
                XmlTreeWalker.convertToXmlEntities(title, writer);
            }

            handleChildren(hyperLink, writer, indent);
            writer.write("</A>");

            // The URL is repeated after the anchor in a printURL span, so it stays readable in
            // print; m_urlsAsText turns this off.
            if (m_urlsAsText) {
                writer.write(" <span class=\"printURL\">( ");
                XmlTreeWalker.convertToXmlEntities(url, writer);
                writer.write(" )</span> ");
            }
        }
        else if (hyperLink instanceof XRef) {
            XRef xref = ((XRef) hyperLink);
            writer.newLine();
            String linkTitle = hyperLink.getLinkTitle();
            // A cross reference points to an anchor in this same page: refID "s1" gives
            // HREF="#s1", matching the NAME written by a Section ID or a Ref.
            String ref = "#" + xref.getRefID();
            writer.write("<A HREF=\"");
            XmlTreeWalker.convertToXmlEntities(ref, writer);
            writer.write("\"");

            if (linkTitle != null) {
                writer.write(" TITLE=\"");
                XmlTreeWalker.convertToXmlEntities(linkTitle, writer);
                writer.write("\"");
            }

            handleStyleAttributes(hyperLink, writer, indent);
            writer.write(">");

            String title = linkTitle;

            if (((title == null) || (title.trim().length() == 0)) &&
                !containsText(xref)) {
                title = ref;
            }

            // Unlike URL links, the title is written even when there are children, so title and
            // child content can both appear.
            XmlTreeWalker.convertToXmlEntities(title, writer);
            handleChildren(hyperLink, writer, indent);
            writer.write("</A>");
        }
        else if (hyperLink instanceof SolutionLink) {
            ISolutionReference ref = ((SolutionLink)hyperLink).getSolutionRef();
            // Solution links do not become anchors. The solution ID and the children are written
            // as plain bracketed text markers.
            writer.write("[SOLUTION LINK: ");
            XmlTreeWalker.convertToXmlEntities((String) ref.getSolutionID().getID(), writer);
            writer.write("]");
            handleChildren(hyperLink, writer, indent);
            writer.write("[END SOLUTION LINK]");
        }
    }

    protected void output(Ref xrefAnchor, BufferedWriter writer, String indent)
        throws IOException {
        writer.write("<A NAME=\"");
        XmlTreeWalker.convertToXmlEntities(xrefAnchor.getRefID(), writer);
        // The non-breaking space gives the anchor content of its own, so it has an element to sit
        // on in the page.
        writer.write("\">&nbsp;</A>");
    }

    /**
     * Looks only at the element itself and its direct children. Text nested deeper, for example
     * inside a Paragraph child, does not count, and whitespace-only text does not count either.
     */
    protected boolean containsText(IDocElement element) {
        if (element instanceof Text) {
            String data = ((Text) element).getText();

            if ((data != null) && (data.trim().length() > 0)) {
                return true;
            }
        }

        ElementList kids = element.getChildren();

        for (int i = 0; i < kids.size(); i++) {
            IDocElement e = kids.get(i);

            if (e instanceof Text) {
                String data = ((Text) e).getText();

                if ((data != null) && (data.trim().length() > 0)) {
                    return true;
                }
            }
        }

        return false;
    }

    protected void output(Table table, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        enterBlockDiv(table, writer, indent);
        writer.write("<TABLE");
        handleStyleAttributes(table, writer, indent);
        writer.write('>');

        String title = table.getTitle();

        // The CAPTION is written only for a non-empty title, and it comes right after the TABLE
        // tag, before the rows.
        if ((title != null) && (title.length() != 0)) {
            writer.newLine();
            writer.write("<CAPTION>");
            XmlTreeWalker.convertToXmlEntities(title, writer);
            writer.write("</CAPTION>");
        }

        handleChildren(table, writer, indent);
        writer.write("</TABLE>");
        exitBlockDiv(table, writer, indent);
    }

    protected void output(TableRow row, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        writer.newLine();
        writer.write("<TR");
        handleStyleAttributes(row, writer, indent);
        writer.write('>');
        handleChildren(row, writer, indent);
        writer.write("</TR>");
    }

    protected void output(TableColumnHeader header, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        writer.newLine();
        writer.write("<TH");

        String width = header.getAttribute("width");

        // The width is taken as a percentage and written without escaping: width "25" gives
        // width="25%".
        if ((width != null) && (width.length() != 0)) {
            writer.write(" width=\"");
            writer.write(width);
            writer.write("%\"");
        }

        handleStyleAttributes(header, writer, indent);
        writer.write('>');
        handleChildren(header, writer, indent);
        writer.write("</TH>");
    }

    protected void output(TableCell cell, BufferedWriter writer, String indent)
        throws IOException, ReportInterruptException {
        writer.newLine();
        writer.write("<TD");

        String colSpan = cell.getAttribute("colspan");

        if (colSpan != null && colSpan.length() > 0) {
            // The colspan value is copied into the tag as given; an empty attribute adds nothing.
            writer.write(" colspan=\"" + colSpan + "\" ");
        }

        handleStyleAttributes(cell, writer, indent);
        writer.write('>');
        handleChildren(cell, writer, indent);
        writer.write("</TD>");
    }

    /**
     * Opens the wrapping DIV for block elements. Its class comes from the element's class
     * attribute, or else from name plus level.
     */
    protected void enterBlockDiv(DocElement element, BufferedWriter writer, String indent)
        throws IOException {
        writer.newLine();
        writer.write("<DIV");

        if (!handleStyleAttributes(element, writer, indent)) {
            String numberStr = element.getAttribute(element.getName() + "Number");
            // The level comes from the dotted number: "1.2" gives 2. Only the lower bound is
            // clamped here, so a deep number such as "1.2.3.4.5.6.7" yields 7, unlike headings,
            // which stop at 6.
            int level = getLevel(numberStr) + 1;

            if (level <= 0) {
                level = 1;
            }

            writer.write(" CLASS=\"");
            XmlTreeWalker.convertToXmlEntities(element.getName(), writer);
            writer.write(Integer.toString(level));
            writer.write("\"");
        }

        writer.write('>');
    }

    /**
     * Each enterBlockDiv must be paired with one call to this within the same output method, or
     * the DIV nesting breaks.
     */
    protected void exitBlockDiv(DocElement element, BufferedWriter writer, String indent)
        throws IOException {
        writer.write("</DIV>");
    }

    protected void handleImageAttributes(Graphic graphic, BufferedWriter writer, String indent)
        throws IOException {
        // Sizes are normalised to 96 DPI for image files only. Any other graphic keeps its stated
        // width and height.
        int width = graphic.getWidth();
        int height = graphic.getHeight();

        if (graphic instanceof ImageFile) {
            Point dpi = ImageUtils.getDpi(((ImageFile) graphic).getFile());

            if (dpi.x != 96) {
                // Scales by 96 over the image DPI and truncates toward zero: at 72 DPI a width of
                // 300 becomes 400, and at 300 DPI it becomes 96.
                width = (int) ((96d / ((double) dpi.x)) * width);
            }

            if (dpi.y != 96) {
                height = (int) ((96d / ((double) dpi.y)) * height);
            }
        }

        writer.write(" WIDTH=\"");
        writer.write(Integer.toString(width));
        writer.write("\" HEIGHT=\"");
        writer.write(Integer.toString(height));
        writer.write("\"");
    }

    /**
     * Returns whether a CLASS attribute was written. Callers use false to write a class of their
     * own. A blank value counts as absent.
     */
    protected boolean handleStyleAttributes(DocElement element, BufferedWriter writer, String indent)
        throws IOException {
        String className = element.getAttribute("class");

        if ((className != null) && (className.trim().length() > 0)) {
            writer.write(" CLASS=\"");
            XmlTreeWalker.convertToXmlEntities(className, writer);
            writer.write("\"");

            return true;
        }

        return false;
    }

    protected int getLevel(String numberStr) {
        // Counts the dots in the number string, so "3" gives 0 and "3.1.4" gives 2. Callers add
        // one to get the nesting level.
        return StringUtils.count(numberStr, '.');
    }

    /**
     * An empty or null type means CSS. "xsl", in any case, selects .xsl files, and any other type
     * throws IllegalArgumentException.
     */
    protected static String[] getAvailableStylesheetNames(String type) {
        String ext = ".css";

        if ((type != null) && (type.length() > 0)) {
            if (type.equalsIgnoreCase("xsl")) {
                ext = ".xsl";
            }
            else if (!type.equalsIgnoreCase("css")) {
                throw new IllegalArgumentException("Unknown stylesheet type: " + type);
            }
        }

        // A relative path, so it is resolved against the process working directory, not against
        // m_styleSheetDir.
        File shared = new File("../shared/stylesheets");
        File[] files = shared.listFiles();

        // listFiles returns null when the path is not a readable directory, and that case gives an
        // empty array.
        if (files == null) {
            return new String[0];
        }

        ArrayList<String> names = new ArrayList<String>(files.length);

        for (int i = 0; i < files.length; ++i) {
            File file = files[i];

            if (file.isDirectory() || !file.canRead()) {
                continue;
            }

            String name = file.getName();
            String lowerName = name.toLowerCase();

            // The extension test ignores case, so "Report.CSS" matches, and the name is returned
            // with its original case.
            if (lowerName.endsWith(ext)) {
                names.add(name);
            }
        }

        String[] nameArray = new String[names.size()];

        names.toArray(nameArray);

        return nameArray;
    }

    /**
     * Saves Graphic object to a file and returns the File object for the
     * file in which the image data was saved.
     *
     * @param graphic A graphic object to write a file.
     * @return Returns a file reference to the file which was written to.
     * @throws IOException
     */
    @Override
    protected File saveGraphic(Graphic graphic)
            throws IOException {
        // charts use the locale's default chart font face
        if (graphic instanceof ChartFigure) {
            ((ChartFigure) graphic).setFont(m_chartDefaultFace);
        }
        // The chart font is set before delegating so the chart file is drawn in the locale's face.
        // Other graphics pass through unchanged.
        return super.saveGraphic(graphic);
    }

}
