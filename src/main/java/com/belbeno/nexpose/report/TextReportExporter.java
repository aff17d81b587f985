/*
 * Renders a document tree as plain UTF-8 text through a LineBreakIndentWriter that wraps at 80
 * columns. outputElement dispatches each element by type to an output overload, which sets the
 * indent, writes the element's text and continues through handleChildren, where each nested block
 * element is indented two more spaces. Tables are drawn as grids of '|' and '-' characters:
 * getTableParameters sizes columns from cell text flattened by getText and appendCellContents, and
 * wrapping is suspended while the rows are written. Figures and inline graphics are written to
 * separate files by saveGraphic, and only the file name appears in the text. Every element visited
 * first checks for report interruption, so a long export can stop part-way.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.BlockElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.ElementList;
import com.belbeno.doc.Figure;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.InlineElement;
import com.belbeno.doc.InlineGraphic;
import com.belbeno.doc.Link;
import com.belbeno.doc.List;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.XRef;
import com.belbeno.io.LineBreakIndentWriter;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * TextReportExporter exports a document and its elements as plain text.
**/
public class TextReportExporter extends DocumentReportExporter {
    // so we only have to get the newline once
    private static String ms_newLine = System.getProperty("line.separator");
    /**
     * Localized MessageFormat patterns set in initialize: the titled URL link form, the
     * saved-graphic notice, the section number prefix and the table title prefix.
     */
    private String m_urlLink;
    private String m_seeFile;
    private String m_secNumber;
    private String m_title;

    @Override
    public void initialize(ILegacyReportCreationContext context) {
        ResourceBundle rb = context.loadResources("com.belbeno.nexpose.report.TextReportExporter");
        m_urlLink = rb.getString("urlLink");
        m_seeFile = rb.getString("seeFile");
        m_secNumber = rb.getString("secNumber");
        m_title = rb.getString("title");
        rb = null;
    }

    @Override
    protected void export(ILegacyReportCreationContext context, Document doc, File file) throws FileNotFoundException, IOException, ReportException {
        // Both resources are closed even when output fails; the writer always encodes UTF-8
        // regardless of the platform default.
        try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
        		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"))) {
            outputElement(doc, writer);
            // outputElement flushes only the wrapping writer, so the buffered writer is flushed
            // here before closing.
            writer.flush();
        }
    }

    public void outputElement(Document doc, Writer writer) throws IOException, ReportInterruptException {

        LineBreakIndentWriter lbiWriter = new LineBreakIndentWriter(writer, 80);
        lbiWriter.addSpace(256);
        // Only the document's children produce output; the document element itself writes nothing.
        for (Iterator it = doc.getChildren().iterator(); it.hasNext() ; ) {
            IDocElement element = (IDocElement) it.next();
            outputElement(element, lbiWriter, "");
        }
        lbiWriter.flush();
    }

    /**
     * Renders a single element with the same 80-column wrapping, but without the addSpace(256)
     * call the document variant makes.
     */
    public void outputElement(IDocElement element, Writer writer) throws IOException, ReportInterruptException {
        LineBreakIndentWriter lbiWriter = new LineBreakIndentWriter(writer, 80);
        outputElement(element, lbiWriter, "");
        lbiWriter.flush();
    }

    protected void outputElement(IDocElement element, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        // Checked once per element, so cancellation is noticed between any two elements of the
        // tree.
        ReportGenerator.checkInterrupted();
        // The first matching instanceof test wins, so if one listed type extends another, the
        // earlier branch handles it; unlisted types only have their children rendered.
        if (element instanceof Text) {
            output((Text) element, lbiWriter, sIndent);
        } else if (element instanceof Figure) {
            output((Figure) element, lbiWriter, sIndent);
        } else if (element instanceof Paragraph) {
            output((Paragraph) element, lbiWriter, sIndent);
        } else if (element instanceof List) {
            output((List) element, lbiWriter, sIndent);
        } else if (element instanceof ListItem) {
            output((ListItem) element, lbiWriter, sIndent);
        } else if (element instanceof Section) {
            output((Section) element, lbiWriter, sIndent);
        } else if (element instanceof Link) {
            output((Link) element, lbiWriter, sIndent);
        } else if (element instanceof InlineGraphic) {
            output((InlineGraphic) element, lbiWriter, sIndent);
        } else if (element instanceof Table) {
            output((Table) element, lbiWriter, sIndent);
        }  else {
            handleChildren(element, lbiWriter, sIndent);
        }
    }

    protected void handleChildren(IDocElement element, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        for (Iterator it = element.getChildren().iterator(); it.hasNext() ; ) {
            IDocElement elem = (IDocElement) it.next();
            // Block children go two spaces deeper while inline children keep the parent's indent;
            // a paragraph inside a section at "" is written at "  ".
            if (elem instanceof BlockElement) {
                outputElement(elem, lbiWriter, sIndent + "  ");
            } else {
                outputElement(elem, lbiWriter, sIndent);
            }
        }
    }

    protected void output(Text text, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        String str = getText(text);
        // Missing text is written as an empty string so the call below still runs with a non-null
        // value.
        if (str == null) {
            str = "";
        }
        lbiWriter.writeIndent(str);
        handleChildren(text, lbiWriter, sIndent);
    }

    protected void output(Figure figure, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        // The graphic is saved to its own file and the text shows only its name through the
        // m_seeFile pattern.
        File fle = saveGraphic(figure);
        lbiWriter.writeIndent(MessageFormat.format(m_seeFile, fle.getName()));
        handleChildren(figure, lbiWriter, sIndent);
    }

    protected void output(InlineGraphic ig, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        File fle = saveGraphic(ig);
        lbiWriter.writeIndent(MessageFormat.format(m_seeFile, fle.getName()));
        handleChildren(ig, lbiWriter, sIndent);
    }

    protected void output(Paragraph para, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        // Paragraphs and lists are framed by line breaks before and after their children.
        lbiWriter.newLine();
        handleChildren(para, lbiWriter, sIndent);
        lbiWriter.newLine();
    }

    protected void output(List list, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        lbiWriter.newLine();
        handleChildren(list, lbiWriter, sIndent);
        lbiWriter.newLine();
    }

    protected void output(ListItem item, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        lbiWriter.newLine();
        // Each list item starts on a new line with a "- " bullet before its content.
        lbiWriter.writeIndent("- ");
        handleChildren(item, lbiWriter, sIndent);
    }

    protected void output(Section section, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        // Uses the same name-plus-"Number" attribute key as the table of contents; when it is set,
        // the formatted number and a space come before the title on the same line.
        String sNumber = section.getAttribute(section.getName() + "Number");
        String sTitle = section.getTitle();
        if (sNumber != null) {
            lbiWriter.writeIndent(MessageFormat.format(m_secNumber, sNumber) + " ");
        }
        // A section without a title gets no title line but still gets the blank line below.
        if (sTitle != null) {
            lbiWriter.writeIndent(sTitle);
            lbiWriter.newLine();
        }
        lbiWriter.newLine();
        handleChildren(section, lbiWriter, sIndent);
        lbiWriter.newLine();
    }

    protected void output(Link link, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException, ReportInterruptException {
        lbiWriter.setIndent(sIndent);
        // Link types other than URLLink and XRef write nothing, and a null link text also skips
        // the children.
        if (((Object) link instanceof URLLink) || ((Object) link instanceof XRef)) {
            String text = getText(link);
            if (text != null) {
                lbiWriter.writeIndent(text);
                handleChildren(link, lbiWriter, sIndent);
            }
        }
    }

    protected void output(Table table, LineBreakIndentWriter lbiWriter, String sIndent) throws IOException {
        lbiWriter.newLine();
        lbiWriter.setIndent(sIndent);
        // The current wrap width is saved and raised to 100000 so grid rows are not broken; it is
        // restored once all rows are written.
        int iLineBreak = lbiWriter.getLineBreak();
        lbiWriter.setLineBreak(100000);
        String sTableTitle = table.getTitle();
        if ((sTableTitle != null) && (sTableTitle.length() != 0)) {
            lbiWriter.writeIndent(MessageFormat.format(m_title, sTableTitle) + " ");
            lbiWriter.writeIndent(sTableTitle);
            lbiWriter.newLine();
        }
        int iArr[] = getTableParameters(table);
        int iLength = 0;
        for (int i = 0 ; i < iArr.length ; i++) {
            iLength += iArr[i];
        }
        // Total width is the sum of the column widths plus one '|' per column and one closing '|':
        // widths 5 and 8 give 13 + 3 = 16.
        iLength += iArr.length + 1;
        writeLine(lbiWriter, iLength);

        ElementList elements = table.getChildren();
        for (int i=0 ; i<elements.size() ; i++) {
            IDocElement element = elements.get(i);
            // Only TableRow children are drawn; any other child of the table is ignored.
            if (element instanceof TableRow) {
                output((TableRow) element, lbiWriter, iArr, iLength);
            }
        }
        lbiWriter.newLine();
        lbiWriter.setLineBreak(iLineBreak);
    }

    /**
     * Writes "|" then each cell padded to its column width followed by "|", then a dashed rule
     * under the row.
     */
    protected void output(TableRow row, LineBreakIndentWriter lbiWriter, int iTabLen[], int iLength) throws IOException {
        lbiWriter.newLine();
        lbiWriter.writeIndent("|");
        ElementList elements = row.getChildren();
        for (int i=0 ; i<elements.size() ; i++) {
            IDocElement element = elements.get(i);
            if (element instanceof TableCell) {
                String str = getText((TableCell) element);
                lbiWriter.writeIndent(str);
                // Padding is column width minus text length; a column width of 6 with text "abc"
                // adds 3 spaces. The index counts all row children, so widths line up only with
                // cells in the same positions as in getTableParameters.
                lbiWriter.addSpace(iTabLen[i] - str.length());
                lbiWriter.writeIndent("|");
            }
        }
        lbiWriter.newLine();
        writeLine(lbiWriter, iLength);
    }

    /**
     * Column count is the largest child count of any row, and each width is the longest cell text
     * in that column plus one; rows ("ab","c") and ("xyz") give widths [4, 2].
     */
    private int[] getTableParameters(Table table) {
        int iMax = 0;
        int iLength = 0;
        ElementList rows = table.getChildren();
        for (int i = 0; i < rows.size() ; i++) {
            int size = rows.get(i).getChildren().size();
            if (size > iMax) {
                iMax = size;
            }
        }
        int[] iTabLen = new int[iMax];
        for (int i = 0; i < rows.size() ; i++) {
            ElementList elements = rows.get(i).getChildren();
            if (elements != null) {
                for (int j = 0 ; j < elements.size() ; j++) {
                    iLength = calculateTableCellSize(elements.get(j));
                    if (iLength > iTabLen[j]) {
                        iTabLen[j] = iLength;
                    }
                }
            }
        }
        for (int i=0 ; i<iTabLen.length ; i++) {
            iTabLen[i]++;
        }
        return iTabLen;
    }

    /**
     * Children that are not table cells count as width 0.
     */
    private int calculateTableCellSize(IDocElement element) {
        if (element instanceof TableCell) {
            return getText((TableCell) element).length();
        }
        return 0;
    }

    private String getText(Text text) {
        return text.getText();
    }

    private void appendText(StringBuffer buffer, Text text) {
        buffer.append(text.getText());
    }

    /**
     * A URL link with a title reads "title (url) " including the trailing space, and one without a
     * title reads just the URL; an XRef yields its title or "", and any other link "".
     */
    private String getText(Link link) {
        if ((Object) link instanceof URLLink) {
            String sTitle = link.getLinkTitle();
            URLLink uLink = (URLLink) (Object) link;
            if ((sTitle == null) || (sTitle.length() == 0)) {
                return uLink.getURL();
            }
            return sTitle + " (" + uLink.getURL() + ") ";
        } else if ((Object) link instanceof XRef) {
            String sTitle = link.getLinkTitle();
            if (sTitle == null) {
               sTitle = "";
            }
            return sTitle;
        }
        return "";
    }

    /**
     * Unlike getText, the link is padded with a space on each side and a titled URL link uses the
     * m_urlLink pattern; an untitled XRef adds only the two spaces.
     */
    private void appendText(StringBuffer buffer, Link link) {
        buffer.append(" ");
        String sTitle = link.getLinkTitle();
        if ((Object) link instanceof URLLink) {
            URLLink uLink = (URLLink) (Object) link;
            if ((sTitle == null) || (sTitle.length() == 0)) {
                buffer.append(uLink.getURL());
            } else {
                buffer.append(MessageFormat.format(m_urlLink, sTitle, uLink.getURL()));
            }
        } else if ((Object) link instanceof XRef) {
            if ((sTitle != null) && (sTitle.length() != 0)) {
                buffer.append(sTitle);
            }
        }
        buffer.append(" ");
    }

    /**
     * Flattens a block element's text recursively in child order; element types not tested here
     * contribute nothing.
     */
    public void appendText(StringBuffer buffer, BlockElement blkElement) {
        ElementList elements = blkElement.getChildren();
        for (int i = 0 ; i<elements.size() ; i++) {
            IDocElement element = elements.get(i);
            if (element instanceof BlockElement) {
                appendText(buffer, (BlockElement) element);
            } else if (element instanceof List) {
                appendText(buffer, (List) element);
            } else if  (element instanceof Text) {
                appendText(buffer, (Text) element);
            } else if (element instanceof Link) {
                appendText(buffer, (Link) element);
            }
        }
        // Each flattened paragraph ends with the platform line separator, which also counts toward
        // a cell's measured width.
        if ((Object) blkElement instanceof Paragraph) {
            buffer.append(ms_newLine);
        }
    }

    /**
     * A cell with no children measures and prints as an empty string.
     */
    private String getText(TableCell cell) {
        if (!cell.hasChildren()) {
            return "";
        }
        StringBuffer buffer = new StringBuffer();
        appendCellContents(buffer, cell);
        return buffer.toString();
    }

    private void appendCellContents(StringBuffer buffer, IDocElement element) {
        ElementList children = element.getChildren();
        for (int i=0 ; i<children.size() ; i++) {
            IDocElement child = children.get(i);  // get the text for each child that contains text
            if (child instanceof Paragraph) {
                // A cell holding exactly one paragraph is flattened without a trailing line
                // separator; with several children, each paragraph ends with one.
                if (children.size() == 1) {
                    appendCellContents(buffer, child);  //  if only 1 paragraph get its children
                } else {
                    appendText(buffer, (BlockElement) child);  // otherwise process the paragraph
                }
            } else if (child instanceof InlineElement) {  // just process the inline elements with text
                if (child instanceof Text) {
                    appendText(buffer, (Text) child);
                } else if (child instanceof Link) {
                    appendText(buffer, (Link) child);
                }
            } else if (child instanceof BlockElement) {  // process all other blocks
                appendText(buffer, (BlockElement) child);
            }
        }
    }

    /**
     * Draws a rule of iLength dashes at the current indent, used above and below the table rows.
     */
    private void writeLine(LineBreakIndentWriter lbiWriter, int iLength) throws IOException {
        char[] cArr = new char[iLength];
        Arrays.fill(cArr, '-');
        lbiWriter.writeIndent(new String(cArr));
    }
}
