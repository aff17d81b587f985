package com.belbeno.nexpose.report;

import com.lowagie.text.Anchor;
import com.lowagie.text.Cell;
import com.lowagie.text.Chapter;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.TextElementArray;
import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.ContainerBlockElement;
import com.belbeno.doc.Figure;
import com.belbeno.doc.Graphic;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.InlineGraphic;
import com.belbeno.doc.Link;
import com.belbeno.doc.List;
import com.belbeno.doc.ListItem;
import com.belbeno.doc.OrderedList;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Ref;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableColumnHeader;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.XRef;
import com.belbeno.io.AccessibleByteArrayOutputStream;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.util.StringUtils;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.imageio.ImageIO;

/**
 * The base class for all export strategies that use iText.
 */
public abstract class ITextReportExporter extends DocumentReportExporter {
	/** The iText document that is being written */
	private Document m_itextDoc;
	/** The current section that is being written */
	private Section m_curSection;
	/** The current chapter that is being written */
	private Section m_chapter;
	/** Whether or not a page break should be inserted before the section being written */
	private boolean m_addPageBreak;
	/** The default name for the entire security audit report */
	protected String m_securityAuditReport;
	/** Text that is added to every page */
	protected String m_page;

	/** The current chapter number */
	private int m_chapterNumber = 1;

    /** A newline character */
    private static final String ms_newLine = "\n";

	/** For formatting */
	private ITextStyleFactory m_isf;

	/**
	 * Must run before export, which uses these strings for the header fallback and the footer.
	 */
	@Override
	public void initialize(ILegacyReportCreationContext context) {
		// load the resources
		final ResourceBundle resources = context.loadResources("com.belbeno.nexpose.report.ITextReportExporter");
		// get the resources
		m_securityAuditReport = resources.getString("securityAuditReport");
		m_page = resources.getString("page");
	}

    /**
     * The template method for all iText exporters. Pre-loads tasks such as creating the iText document and setting up
     * headers/footers, then uses the abstract {@link #createDocWriter(Document, OutputStream)} method to set up the
     * writer before actually exporting the report (recursively via {@link #outputElement(IDocElement, Object)}).
     * 
     * @param context
     *            The {@link ILegacyReportCreationContext}
     * @param doc
     *            The {@link com.belbeno.doc.Document} form of the entire doc that is being exported
     * @param target
     *            The export target
     */
    @Override
    protected void export(final ILegacyReportCreationContext context, final com.belbeno.doc.Document doc, final File target)
            throws FileNotFoundException, IOException, ReportException {
        try {
            // get the declared page size
            Rectangle pageSize = PageSize.A4;
            // Letter only when the JVM default locale is US; the report's own locale does not
            // affect page size.
            if (Locale.getDefault() == Locale.US) {
                pageSize = PageSize.LETTER;
            }

            // if we are creating a landscape report
            if (context.isReportLandscape()) {
                // Swaps width and height, so getPageWidth and image scaling see the landscape
                // width.
                pageSize = pageSize.rotate();
            }

            // create the document using the default page size
            m_itextDoc = new Document(pageSize);
            // Section nesting is tracked in fields, so it is reset per export. A null current
            // section makes the next Section element a top-level chapter.
            m_curSection = null;

            // The stream closes even when export fails; the writer is closed only on success.
            try (OutputStream dest = new BufferedOutputStream(new FileOutputStream(target));) {
                // The writer is attached before the document is opened, so it receives everything
                // added after opening.
                final DocWriter w = createDocWriter(m_itextDoc, dest);

                // Built after the writer because subclasses receive it when registering styles.
                m_isf = createStyleFactory(w, context.getReportLocale());
                m_isf.loadStyleSheet(new File(context.getNSCLocator().getRootDir().getParentFile(), "shared/stylesheets"));

                String title = doc.getTitle();

                // open the iText document
                m_itextDoc.open();
                if (title == null) {
                    title = m_securityAuditReport;
                }
                GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                // Registers the report fonts with AWT so images drawn through Java2D, such as
                // chart figures, can use them.
                NexsharedAvoidUsingMeBeanProvider.getReportFontService().getAllFonts().stream().forEach(f -> ge.registerFont(f));

                final com.lowagie.text.Font headersFont = m_isf.buildFont(m_isf.getDefaultFace(), 9, 0, Color.GRAY);
                // false means no page number in the header. The footer passes true, so its label
                // is followed by the page number.
                HeaderFooter header = new HeaderFooter(new Phrase(title + ms_newLine, headersFont), false);
                m_itextDoc.setHeader(header);
                header.setBorder(Rectangle.NO_BORDER);
                HeaderFooter footer = new HeaderFooter(new Phrase(m_page + " ", headersFont), true);
                footer.setBorder(Rectangle.NO_BORDER);
                footer.setAlignment(HeaderFooter.ALIGN_RIGHT);
                m_itextDoc.setFooter(footer);
                // Restarts numbering so the first page's footer shows 1.
                m_itextDoc.resetPageCount();

                try {
                    outputElement(doc, m_itextDoc);
                    // The document is closed before the writer so its remaining content is flushed
                    // first.
                    m_itextDoc.close();
                    w.close();

                } finally {
                    // Clears state even on failure. getPageWidth and getPageHeight are only usable
                    // while an export is running.
                    m_curSection = null;
                    m_itextDoc = null;
                }
            }
        } catch (DocumentException de) {
            // Only DocumentException is wrapped here; IOException passes through unchanged.
            LoggerConstants.DEFAULT_LOGGER.error("Error creating " + context.getReportConfig().getExporterConfig().formatName() + " file.", de);
            throw new ReportException("Report document export failed.", de);
        }
    }

    /**
     * Get the file extension of the exported format, such as ".rtf".
     * 
     * @return The file extension
     */
    protected abstract String getFileExtension();

	/** Create the actual {@link DocWriter} instance */
	protected abstract DocWriter createDocWriter(Document doc, OutputStream dest) throws IOException, DocumentException;

	/**
	 * Create the style factory to use for rendering. Override to register additional styles.
	 * 
	 * @param writer
	 *            The {@link DocWriter} instance for the document
	 * @param locale
	 *            The {@link Locale}
	 * @return The {@link ITextStyleFactory} instance to use
	 */
	protected ITextStyleFactory createStyleFactory(final DocWriter writer, final Locale locale) {
		ITextStyleFactory isf = new ITextStyleFactory();
		
		// load the default styles
		isf.registerDefaultStyles(locale);
		return isf;
	}

	/**
	 * Output a Doc {@link IDocElement}
	 * 
	 * @param elem
	 *            The {@link IDocElement} to render
	 * @param curTarget
	 *            The current target within the iText document
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report was interrupted by an owning thread
	 */
	protected void outputElement(IDocElement elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		// check for interrupts
		ReportGenerator.checkInterrupted();
		// handle the specific type of element
		if (elem instanceof Text) {
			output((Text) elem, curTarget);
		} else if (elem instanceof Figure) {
			output((Figure) elem, curTarget);
		} else if (elem instanceof Paragraph) {
			output((Paragraph) elem, curTarget);
		} else if (elem instanceof List) {
			output((List) elem, curTarget);
		} else if (elem instanceof ListItem) {
			output((ListItem) elem, curTarget);
		} else if (elem instanceof com.belbeno.doc.Section) {
			output((com.belbeno.doc.Section) elem, curTarget);
		} else if (elem instanceof Link) {
			output((Link) elem, curTarget);
		} else if (elem instanceof Ref) {
			output((Ref) elem, curTarget);
		} else if (elem instanceof InlineGraphic) {
			output((InlineGraphic) elem, curTarget);
		} else if (elem instanceof Table) {
			output((Table) elem, curTarget);
		} else if (elem instanceof TableRow) {
			output((TableRow) elem, curTarget);
		} else if (elem instanceof TableColumnHeader) {
			// Checked before TableCell, because the table loop treats header cells as table cells.
			output((TableColumnHeader) elem, curTarget);
		} else if (elem instanceof TableCell) {
			output((TableCell) elem, curTarget);
		} else {
			// Unhandled element types, including the document root, render their children into the
			// same target.
			handleChildren(elem, curTarget);
		}
	}

	/**
	 * Loop through the children of an {@link IDocElement} and render each one to the current target
	 * 
	 * @param elem
	 *            The {@link IDocElement} being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report was interrupted by an owning thread
	 */
	protected void handleChildren(IDocElement elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		// loop through the children of the IDocElement and output each child
		for (final Iterator iter = elem.getChildren().iterator(); iter.hasNext();) {
			IDocElement curElem = (IDocElement) iter.next();
			// if the current IDocElement is a ContainerBlockElement
			// with text children, make the text child a paragraph so the
			// text isn't lost in the conversion
			if ((elem instanceof ContainerBlockElement) && (curElem instanceof Text)) {
				// create a new paragraph to be the container
				Paragraph newElem = new Paragraph();
				// add the text
				newElem.addChild(curElem);
				// set the new child
				curElem = newElem;
			}
			outputElement(curElem, curTarget);
		}
	}

	/**
	 * Output the contents of a text element
	 * 
	 * @param elem
	 *            The {@link Text} element being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report was interrupted by an owning thread
	 */
    protected TextElementArray output(Text elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		// get the contents of the text element
		String val = elem.getText();
		// if the contents were null
		if (val == null) {
			// set the contents to be empty
			val = "";
		}
		boolean preFormatted = false;
		// Stays null unless curTarget accepts text. addChild ignores a null target, so the text is
		// dropped and null is returned.
		TextElementArray target = null;
		com.lowagie.text.Paragraph par = null;
		if (curTarget instanceof TextElementArray) {
			target = (TextElementArray) curTarget;
			if (target instanceof com.lowagie.text.Paragraph) {
				par = (com.lowagie.text.Paragraph) target;
				// Any paragraph whose font equals the "pre" style's font is treated as
				// preformatted and keeps its line breaks.
				if ((par != null) && par.getFont().equals(m_isf.getStyle("pre").getFont())) {
					preFormatted = true;
				}
			}
		}
		if (!preFormatted) {
			if (elem.isCollapsingWhitespace()) {
				// Line breaks become spaces first, so collapsing treats them like any other
				// whitespace.
				val = StringUtils.collapseWhitespace(val.replace('\n', ' ').replace('\r', ' '));
			}
		}
		// if the contents are not empty
		// and if the parent is not an iText ListItem or
		// if the parent is an iText ListItem and the contents are greater than 1 or
		// if the parent is an iText ListItem with only one character and that
		// character is not a space
		if ((val.length() > 0) && (!(curTarget instanceof com.lowagie.text.ListItem) || (val.length() != 1) || (val.charAt(0) != ' '))) {
			// create a new iText text chunk based on the contents
			final Chunk itxt = new Chunk(val);
			// set the style on the chunk
			m_isf.applyStyle(elem, itxt);
			// handle the children
			handleChildren(elem, itxt);
			// add the new chunk to the current target
			addChild(target, itxt);
		}
		return target;
	}

	/**
	 * Output the contents of a {@link Paragraph} element
	 * 
	 * @param elem
	 *            The {@link Paragraph} being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected com.lowagie.text.Paragraph output(final Paragraph elem, final Object curTarget) throws DocumentException,
			ReportInterruptException {
		// create a new iText paragraph
		final com.lowagie.text.Paragraph par = newPara();
		// set the style on the paragraph
		m_isf.applyStyle(elem, par);
		// handle the chidren
		handleChildren(elem, par);
		// add the paragraph to the target
		addChild(curTarget, par);
		return par;
	}

	/**
	 * Output the contents of a {@link List} element
	 * 
	 * @param elem
	 *            The {@link List} element being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected com.lowagie.text.List output(final List elem, final Object curTarget) throws DocumentException,
			ReportInterruptException {
		// if the current element is an ordered list
		final boolean ordered = (elem instanceof OrderedList);
		// create a new iText ordered or unordered list based on the
		// type of list that's being created
		final com.lowagie.text.List lst = new com.lowagie.text.List(ordered);
		// set the style on the list
		m_isf.applyStyle(elem, lst);
		// handle the children
		handleChildren(elem, lst);
		// add the list to the current target
		addChild(curTarget, lst);
		return lst;
	}

	/**
	 * Output a {@link ListItem} element
	 * 
	 * @param elem
	 *            The {@link ListItem} element being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected com.lowagie.text.ListItem output(final ListItem elem, final Object curTarget) throws DocumentException,
			ReportInterruptException {
		// create a new list item
		final com.lowagie.text.ListItem lsti = new com.lowagie.text.ListItem();
		// set the style on the list item
		m_isf.applyStyle(elem, lsti);
		// handle the children
		handleChildren(elem, lsti);
		// add the list item to the current target
		addChild(curTarget, lsti);
		return lsti;
	}

	/**
	 * Output the contents of a {@link com.belbeno.doc.Section} element
	 * 
	 * @param elem
	 *            The {@link com.belbeno.doc.Section} being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected Section output(final com.belbeno.doc.Section elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		// get the title of the section to be created. if title is null, set to
		// the empty string.
		String title = elem.getTitle();
		if (title == null) {
			title = "";
		}
		Section newSection = null;
		// if the current section is null
		if (m_curSection == null) {
			// the classAttribute is used primarily for the cover page
			String classAttr = elem.getAttribute("class");
			// if the new section is the cover page
			if ((classAttr != null) && classAttr.startsWith("coverPage")) {
				// add the cover page and add a page break, but don't create
				// a section
				handleChildren(elem, curTarget);
				// The cover page's content goes straight into the target, and the next top-level
				// section starts on a new page.
				m_addPageBreak = true;
				return null;

			} else {
				// use the title as the chapter header
				com.lowagie.text.Paragraph chapPar = null;
				// An empty title leaves chapPar null, so the chapter gets no heading.
				if (!title.equals("")) {
					chapPar = new com.lowagie.text.Paragraph("",
							m_isf.getStyle("h1").getFont());
					final Chunk chunk = new Chunk(title);
					final String id = elem.getID();
					if (id != null) {
						// Gives XRef links, which use setLocalGoto with the same ID, a place to
						// jump to.
						chunk.setLocalDestination(id);
					}
					chapPar.add(chunk);
				}
				// if we are not specifically adding a new page for the new
				// section
				if ("0".equals(elem.getAttribute("sectionPageBreak"))) {
					// create a chapter to group all sections
					if (m_chapter == null) {
						// create the chapter
						m_chapter = new Chapter(m_chapterNumber);
						// add a page break if we are outputting to anything
						// other than RTF
						if (!getFileExtension().equals(".rtf")) {
							// The break is set only when the shared chapter is created, so later
							// grouped sections follow on the same page.
							m_addPageBreak = true;
						}
					}
					// add a new section to the chapter section
					newSection = m_chapter.addSection(chapPar, 1);
				} else {
					// do not create a single chapter for all the sections
					newSection = new Chapter(chapPar, m_chapterNumber);
					// A section on its own page ends any grouping, so a later "0" section starts a
					// new shared chapter with its own page break.
					m_chapter = null;
					// Also discards a break left pending by a cover page.
					m_addPageBreak = false;
				}
				// Add page break to separate sections if requested
				if (m_addPageBreak) {
					m_itextDoc.newPage();
					m_addPageBreak = false;
				}
				// increment the chapter number unless it's the TOC or an
				// unnumbered section
				if (!"TOC".equals(elem.getID()) && elem.isUsingSectionNumbers()) {
					// Only numbered, non-TOC sections use up a chapter number. A TOC followed by
					// two numbered sections gives the TOC number 1 with its number hidden, then
					// chapters 1 and 2.
					m_chapterNumber++;
				} else {
					newSection.setNumberDepth(0);
				}
			}
		} else {
			// The template's level attribute is named after the element, e.g. an element named
			// "section" reads "sectionLevel". A level of 7 is clamped to 6 and then becomes 0
			// (unnumbered), -2 becomes 1, and 3 stays 3.
			int sectionDepth = 1;
			// get the level set by the template
			if (elem.isUsingSectionNumbers()) {
				String sectionLevel = elem.getAttribute(elem.getName() + "Level");
				if (sectionLevel != null) {
					// A non-numeric level throws NumberFormatException, which aborts the whole
					// export.
					sectionDepth = Integer.parseInt(sectionLevel);
				}
				// set to one if zero or less
				if (sectionDepth <= 0) {
					sectionDepth = 1;
				}
				// set to 6 if greater than 6, which is the maximum HTML header
				else if (sectionDepth > 6) {
					sectionDepth = 6;
				}
				// if the new section is deeper than the third level
				if (sectionDepth > 3) {
					// disable any numbering for this section
					sectionDepth = 0;
				}
			} else {
				sectionDepth = 0; // don't use section numbers
			}
			// create a new section paragraph
			final com.lowagie.text.Paragraph sectionPar = newPara();
			// set the style on the paragraph
			m_isf.applyStyle(elem, sectionPar);
			final Chunk chunk = new Chunk(title);
			final String id = elem.getID();
			if (id != null) {
				chunk.setLocalDestination(id);
			}
			sectionPar.add(chunk);
			// add a new section to the current section
			newSection = m_curSection.addSection(sectionPar, sectionDepth);
		}
		// set the current section
		final Section oldSection = m_curSection;
		// Nested Section elements attach to m_curSection, so it must point at the new section
		// while its children render and be restored afterwards.
		m_curSection = newSection;
		// handle the children
		handleChildren(elem, newSection);
		// if the parent section was null, then the current section
		// was a root-level section, so add it
		if (oldSection == null) { // section becomes the top level
			// Nested sections are already attached through addSection, so only root-level ones are
			// added to the target; adding them again would place them twice.
			addChild(curTarget, newSection);
		}
		// if a new page is to be created after this section
		if ("1".equals(elem.getAttribute("newPage"))) {
			// Added after the children so the page break lands at the end of the section's
			// content.
			addChild(newSection, new Chunk("").setNewPage());
		}
		// reset the current section
		m_curSection = oldSection;
		return newSection;
	}

	/**
	 * Output a {@link Link} element
	 * 
	 * @param elem
	 *            The {@link Link} being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 */
	protected Element output(Link elem, final Object curTarget) throws DocumentException {
		// get the linkable text enclosed within the link
		String label = elem.getChildText();
		// if the text is empty after stripping whitespace
		if (label.trim().length() == 0) {
			// a title can be set using the title attribute, so use that
			label = elem.getLinkTitle();
		}
		// set the URL to be null by default
		String url = null;
		// if the link is a URL link
		if (elem instanceof URLLink) {
			// get the URL associated with the link
			url = ((URLLink) elem).getURL();
		}
		// otherwise if the link is a cross-reference
		// get the cross-reference ID
		else if (elem instanceof XRef) {
			// set the URL to the cross-reference id
			url = ((XRef) elem).getRefID();
		}
		// if there is no label then use the url as the label
		if (label == null) {
			// The label falls back from child text to the link title to the URL. If all are null
			// nothing is added and null is returned.
			label = url;
		}
		// the link object created
		Object linkObj = null;
		// if there is a text label
		if (label != null) {
			// create a new chunk from the label
			final Chunk chunk = new Chunk(label, m_isf.getStyle("link").getFont());
			// if this is a cross-reference
			if (elem instanceof XRef) {
				// set the local goto destination
				chunk.setLocalGoto(url);
				// set the link object to be the chunk
				linkObj = chunk;
			}
			// otherwise create an anchor
			else {
				// create a new anchor
				final Anchor anchor = new Anchor(chunk);
				// set the anchor's URL
				anchor.setReference(url);
				// set the link object to be the anchor
				linkObj = anchor;
			}
			// add the link object to the target
			addChild(curTarget, linkObj);
		}

		return (Element) linkObj;
	}

	/**
	 * Output a {@link Ref} element
	 * 
	 * @param elem
	 *            The {@link Ref} being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 */
	protected Chunk output(final Ref elem, final Object curTarget) throws DocumentException {
		// A one-space chunk carries the named destination so XRef links have a position to jump
		// to.
		final Chunk chunk = new Chunk(" ");
		// set the local named destination from the element. should
		// be non-null if output correctly.
		chunk.setLocalDestination(elem.getRefID());
		addChild(curTarget, chunk);
		return chunk;
	}

	/**
	 * Output a {@link Table} element
	 * 
	 * @param elem
	 *            The {@link Table} being rendered
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected com.lowagie.text.Table output(final Table elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		// get the number of columns needed to
		// create the new iText table
		int numCols = elem.getNumColumns();
		// get the number of rows needed to create
		// the new iText table
		int numRows = elem.getNumRows();
		// if the table has no columns
		if (numCols < 1) {
			// The table is neither built nor added, and the caller gets null.
			LoggerConstants.DEFAULT_LOGGER.debug("Refusing to create empty table");
			return null;
		}
		// create the iText table
		final com.lowagie.text.Table tbl = new com.lowagie.text.Table(numCols, numRows);
		// if there is no border enabled, disable it on the iText table
		if (!elem.isBorderEnabled()) {
			tbl.setBorder(0);
		}
		// set the column widths to each be equal initially. If table headers
		// have explicitly set column sizes, the width will be adjusted.
        float[] colWidths = new float[numCols];
        // All columns start equal, e.g. 4 columns get 25 each.
        Arrays.fill(colWidths, 100 / (float) numCols);

		// set to true when a new group of header rows should be created
		boolean addedHeaderCols = false;
		// loop through the rows
		for (final Iterator rowIter = elem.getChildren().iterator(); rowIter.hasNext();) {
			// get the current row
			final TableRow currentRow = (TableRow) rowIter.next();
			// set the initial column number
			int colNum = 0;
			// loop through the cells in each row
			for (final Iterator iter = currentRow.getChildren().iterator(); iter.hasNext();) {
				// get the current cell
				final TableCell tc = (TableCell) iter.next();
				// create a new iText table cell
				final Cell cell = new Cell();
				boolean isHeader = tc instanceof TableColumnHeader;

				// if the current cell is a table header
				if (isHeader) {
					// this is a header cell, set so the cell will act as one
					cell.setHeader(true);
					addedHeaderCols = true;
					// otherwise, if header cells were added and this is the
					// first cell of
					// a body row after the headers
				} else if (addedHeaderCols) {
					// end the header for the table
					tbl.endHeaders();
					addedHeaderCols = false;
				}
				// if there is no border, set the cell border to be none
				if (!elem.isBorderEnabled()) {
					cell.setBorder(0);
				}
				// get the classes set for the cell
				String classAttr = tc.getAttribute("class");
				// if there is a class set
				if ((classAttr != null) && (classAttr.length() != 0)) {
					// set the class for all the children
					applyClassToChildren(tc, classAttr);
					if ("summaryHeader".equals(classAttr)) {
						// This width and the "width" attribute below both write into the column's
						// entry, so the last cell in that column to set one decides the width.
						colWidths[colNum] = 25;
					}
				}
				// get the colspan for the cell
				String colspanAttr = tc.getAttribute("colspan");
				// if a colspan has been set, set the colspan of the
				// iText table cell as well
				if ((colspanAttr != null) && (colspanAttr.length() > 0)) {
					// A non-numeric colspan throws NumberFormatException.
					cell.setColspan(Integer.parseInt(colspanAttr));
				}

				// get the vertical alignment for the cell
				String vAlignAttr = tc.getAttribute("valign");
				// if the vertical align is set, set the vertical align of the
				// iText table cell
				if ((vAlignAttr != null) && (vAlignAttr.length() > 0)) {
					if ("center".equalsIgnoreCase(vAlignAttr)) {
						// Any other value keeps the cell's default alignment.
						cell.setVerticalAlignment(Cell.ALIGN_CENTER);
					} else if ("top".equalsIgnoreCase(vAlignAttr)) {
						cell.setVerticalAlignment(Cell.ALIGN_TOP);
					} else if ("bottom".equalsIgnoreCase(vAlignAttr)) {
						cell.setVerticalAlignment(Cell.ALIGN_BOTTOM);
					}
				}
				// get the horizontal alignment for the cell
				String hAlignAttr = tc.getAttribute("align");
				// if the horizontal alignment is set, set the horizontal
				// alignment of the iText table cell
				if ((hAlignAttr != null) && (hAlignAttr.length() > 0)) {
					if ("center".equalsIgnoreCase(hAlignAttr)) {
						cell.setHorizontalAlignment(Cell.ALIGN_CENTER);
					} else if ("left".equalsIgnoreCase(hAlignAttr)) {
						cell.setHorizontalAlignment(Cell.ALIGN_LEFT);
					} else if ("right".equalsIgnoreCase(hAlignAttr)) {
						cell.setHorizontalAlignment(Cell.ALIGN_RIGHT);
					}
				}
				// get the width of the cell
				String cellWidth = tc.getAttribute("width");
				// if a width has been set for the cell, use it as the width of the column
				if ((cellWidth != null) && (cellWidth.length() > 0)) {
					colWidths[colNum] = Float.parseFloat(cellWidth);
				}

				// handle the children
				handleChildren(tc, cell);
				// add the cell to the iText table
				tbl.addCell(cell);
				// The column index advances by one per cell and ignores colspan.
				colNum++;
			}
			// if the row ended while header cells were still open,
			// end the header for the table
			if (addedHeaderCols) {
				// Every all-header row closes the header here. The body-cell branch above only
				// fires in a row where header cells come before a plain cell.
				tbl.endHeaders();
				addedHeaderCols = false;
			}
		}
		// set the column widths for the iText table
		tbl.setWidths(colWidths);

		// set the style on the iText table
		m_isf.applyStyle(elem, tbl);
		// add the table to the current target
		addChild(curTarget, tbl);
		return tbl;
	}

	/**
	 * Recursive method used to set classes on all {@link IDocElement} children of a specific {@link IDocElement}.
	 * 
	 * @param elem
	 *            The {@link IDocElement} to go through the children of
	 * @param classVal
	 *            The class to apply to the children
	 */
	protected void applyClassToChildren(final IDocElement elem, final String classVal) {
		// loop through the children of the parent
		for (final Iterator iter = elem.getChildren().iterator(); iter.hasNext();) {
			IDocElement curElem = (IDocElement) iter.next();
			// A child with its own class keeps it, and its subtree is not visited, so an explicit
			// class shields everything beneath it.
			String classAttr = curElem.getAttribute("class");
			// if there's no class attribute explicitly set on the
			// current child
			if ((classAttr == null) || (classAttr.length() == 0)) {
				// set the class on the current child
				curElem.setAttribute("class", classVal);
				// set the class on the children
				applyClassToChildren(curElem, classVal);
			}
		}
	}

	/**
	 * Output the contents of a {@link TableRow} element
	 * 
	 * @param elem
	 *            The {@link TableRow} to render
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected void output(final TableRow elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		handleChildren(elem, curTarget);
	}

	/**
	 * Output the contents of a column header
	 * 
	 * @param elem
	 *            The {@link TableColumnHeader} to render
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected void output(final TableColumnHeader elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		handleChildren(elem, curTarget);
	}

	/**
	 * Output the contents of a {@link TableCell} element
	 * 
	 * @param elem
	 *            The {@link TableCell} to render
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 * @throws ReportInterruptException
	 *             If the report has been interrupted by an owning thread
	 */
	protected void output(final TableCell elem, final Object curTarget) throws DocumentException, ReportInterruptException {
		handleChildren(elem, curTarget);
	}

	/**
	 * Output an {@link Figure} element
	 * 
	 * @param elem
	 *            The {@link Figure} to render
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library has an error
	 */
	protected void output(final Figure elem, final Object curTarget) throws DocumentException {
		output(elem, elem.getTitle(), curTarget);
	}

	/**
	 * Output a {@link InlineGraphic} element
	 * 
	 * @param elem
	 *            The {@link InlineGraphic} to render
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library hits an error
	 */
	protected void output(final InlineGraphic elem, final Object curTarget) throws DocumentException {
		output(elem, elem.getTitle(), curTarget);
	}

	/**
	 * Output the contents of a graphic element
	 * 
	 * @param elem
	 *            The {@link Graphic} to render
	 * @param altText
	 *            The ALT text for the graphic
	 * @param curTarget
	 *            The current target
	 * @throws DocumentException
	 *             If the iText library hits an error
	 */
	protected void output(final Graphic elem, final String altText, final Object curTarget) throws DocumentException {
		try {
			/* The image to be added */
			Image img = null;
			// Set before getImage below, so the font is in place when the image is produced.
			if (elem instanceof ChartFigure) {
				// set the default font on the chart, if it's a chart
				((ChartFigure) elem).setFont(m_isf.getChartDefaultFace());
			}
			// get the image from the results
			final BufferedImage bi = elem.getImage();
			// if there was an image
			if (bi != null) {
				// encode the image as PNG
				final AccessibleByteArrayOutputStream baos = new AccessibleByteArrayOutputStream();
				// The image is encoded as PNG in memory because iText builds the Image from
				// encoded bytes.
				ImageIO.write(bi, "png", baos);
				img = Image.getInstance(baos.getBuffer());

				// set the alignment
				if ("center".equals(elem.getAttribute("align"))) {
					img.setAlignment(Image.ALIGN_CENTER);
				}

				else if ("left".equals(elem.getAttribute("align"))) {
					img.setAlignment(Image.ALIGN_LEFT);
				}

				else if ("right".equals(elem.getAttribute("align"))) {
					img.setAlignment(Image.ALIGN_RIGHT);
				}
				// if there was title text
				if (altText != null) {
					// set the ALT text
					img.setAlt(altText);
				}

				scaleImage(elem, img);

				// add the image to the current target
				addChild(curTarget, img);

			} else {
				// No image means nothing is added to the target.
				LoggerConstants.DEFAULT_LOGGER.warn(("The image could not be output."));
			}
		} catch (final IOException ioe) {
			// Converted to an unchecked exception because this method only declares
			// DocumentException.
			throw new RuntimeException(ioe.toString());
		}
	}

	/**
	 * Scale the image down to the page width if it is wider than the page.
	 */
	protected void scaleImage(final Graphic elem, final Image img) {
		final float pageWidth = getPageWidth();
		final float imageWidth = img.getWidth();

		if (imageWidth > pageWidth) {
			// Only shrinks the image, never enlarges it. The width is the full page size, margins
			// included: a 1190-point image on a 595-point A4 page is scaled to 50%.
			final float percentWidth = (pageWidth / imageWidth) * 100;
			img.scalePercent(percentWidth, percentWidth);
		}
	}

	/**
	 * Internal method: handle adding a child.
	 */
	private void addChild(final Object target, final Object child) throws DocumentException {
		// Stops a container from being added into itself.
		if (target == child) {
			throw new RuntimeException("Cannot add child " + child + " to itself");
		}
		// iText containers such as Paragraph and Section are collections, so most targets take
		// this branch. Anything else, including a null target or a non-Element added to the
		// Document, is ignored without error.
		if (target instanceof Collection<?>) {
			((Collection) target).add(child);
		} else if (target instanceof TextElementArray) {
			((TextElementArray) target).add(child);
		} else if ((target instanceof Document) && (child instanceof Element)) {
			((Document) target).add((Element) child);
		}
	}

	/**
	 * Create a new, empty iText paragraph.
	 * 
	 * @return The new paragraph
	 */
	private com.lowagie.text.Paragraph newPara() {
		return new com.lowagie.text.Paragraph("");
	}

	/**
	 * Get the width of a page in the report
	 * 
	 * @return The width of a single page of the report
	 */
	protected float getPageWidth() {
		// Throws NullPointerException outside export, where m_itextDoc is null.
		return m_itextDoc.getPageSize().getWidth();
	}

	/**
	 * Get the height of a page in the report
	 * 
	 * @return The height of a single page in the report
	 */
	protected float getPageHeight() {
		return m_itextDoc.getPageSize().getHeight();
	}
}
