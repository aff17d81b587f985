/*
 * Builds named iText text styles (font, alignment, line leading) for report output and applies
 * them to phrases, chunks, lists and tables made from document elements. registerDefaultStyles
 * fills the m_styles map in code. loadStyleSheet then parses an itext.css file with a SAC parser,
 * with this object as the parser's callback handler. For each rule, startSelector resets the
 * scratch map m_cssValues, property collects the recognised declarations into it, and endSelector
 * merges them into the style whose name matches the selector. Calling registerDefaultStyles after
 * loadStyleSheet replaces any CSS-built style of the same name, because registration overwrites
 * map entries.
 */
package com.belbeno.nexpose.report;

import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.ElementTags;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Row;
import com.lowagie.text.Table;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.log.LoggerConstants;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.w3c.css.sac.AttributeCondition;
import org.w3c.css.sac.CSSException;
import org.w3c.css.sac.Condition;
import org.w3c.css.sac.ConditionalSelector;
import org.w3c.css.sac.DocumentHandler;
import org.w3c.css.sac.ElementSelector;
import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.LexicalUnit;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.SACMediaList;
import org.w3c.css.sac.Selector;
import org.w3c.css.sac.SelectorList;
import org.w3c.css.sac.helpers.ParserFactory;

/**
 * Implements the SAC DocumentHandler so the CSS parser calls back into it. Only the selector and
 * property callbacks do any work.
 */
public class ITextStyleFactory implements DocumentHandler {

  /**
   * Symbol drawn before each list item, in the "normal" font.
   */
  private static final String BULLET = "\u2022";
  /**
   * Style name to style; written by registerStyle and endSelector and read by getStyle. A later
   * put under the same name replaces the earlier style.
   */
  private Map<String, ITextStyle> m_styles = new HashMap<String, ITextStyle>();
  /**
   * Face used by every default style except "pre" and "highlightpre", which use Courier.
   */
  protected String m_defaultFace = "Helvetica";
  protected String m_fontEncoding = "Cp1252";
  //Use to the font for the charts
  protected String m_chartDefaultFace = "Helvetica";

  //colors
  private Color m_thBackground;
  private Color m_thBorderColor;
  private Color m_normalColor = Color.BLACK;
  /**
   * Header colour shared by the h1 to h5 default styles.
   */
  private Color m_headerColor = new Color(0, 90, 156);
  private Color m_linkColor = Color.BLUE;
  private Color m_pciFailedColor;
  private Color m_pciPassedColor;

  private Color m_riskSummaryStartDayTextColor;
  private Color m_highestRiskSummaryTextBGColor;

  //debt specific colors
  private Color m_percentageIncrementColor;
  private Color m_percentageDecrementColor;

  // vulnerability specific colors
  private Color m_vulnCritColor;
  private Color m_vulnSevColor;
  private Color m_vulnModColor;

  /**
   * Also assigned in the initializer block below, which runs after this field initializer because
   * it comes later in the class body.
   */
  private Color m_highlightColor = Color.RED;
  /**
   * Background for the even-counted non-header rows of a table with no class attribute.
   */
  private Color m_altRowBGColor;

  {
    // Instance initializer. It runs before the constructor body, so these colours are in place
    // before registerDefaultStyles builds fonts from them.
    m_thBackground = Color.LIGHT_GRAY;
    m_thBorderColor = new Color(0x999999);
    m_pciPassedColor = new Color(0x00CC00);
    m_pciFailedColor = Color.RED;

    m_percentageDecrementColor = new Color(0x00CC00);
    m_percentageIncrementColor = Color.RED;

    m_vulnCritColor = Color.RED;
    m_vulnSevColor = new Color(0xFF6E1E);
    m_vulnModColor = Color.GRAY;
    
    m_altRowBGColor = new Color(0xF9F9F9);
    m_highlightColor = Color.RED;

    m_riskSummaryStartDayTextColor = new Color(0x666666);
    m_highestRiskSummaryTextBGColor = new Color(0xE8E8E8);
  }

  /**
   * Scratch values for the CSS rule being parsed, keyed by property name plus STYLE_NAME. Cleared
   * at each startSelector.
   */
  private Map<String, Object> m_cssValues = new HashMap<String, Object>();

  static {
    // Names the parser class that ParserFactory.makeParser loads. This is a JVM-wide system
    // property, set once when the class loads.
    System.setProperty("org.w3c.css.sac.parser",
        "org.w3c.flute.parser.Parser");
  }

  /**
   * The only CSS property names that property() stores; any other name is logged and ignored.
   */
  private static String COLOR = "color";
  private static String FONT_STYLE = "font-style";
  private static String FONT_SIZE = "font-size";
  private static String TEXT_ALIGN = "text-align";
  private static String TEXT_DECORATION = "text-decoration";
  private static String LINE_HEIGHT = "line-height";
  /**
   * Key under which startSelector records the rule's style name, used only in warning messages.
   */
  private static String STYLE_NAME = "style-name";
  /**
   * CSS colour names to colours, shared by all instances and filled on the first loadCSSColors
   * call.
   */
  private static HashMap<String, Color> m_cssColors = null;
  
  //The chart font bundle name and the default face key name for it. 
  protected static String CHART_DEFAULT_FACE = "chart.defaultFace";
  /**
   * Locale-specific bundle whose CHART_DEFAULT_FACE key gives the chart font face.
   */
  protected static String CHART_FONTS_BUNDLE = "com.belbeno.nexpose.report.chartfonts";
  

  public String getDefaultFace() {
    return this.m_defaultFace;
  }
  
  /**
   * Stays "Helvetica" until registerDefaultStyles reads the locale bundle.
   */
  public String getChartDefaultFace() {
	  return this.m_chartDefaultFace;
  }

  public ITextStyleFactory() {
  }

  /**
   * f is a directory, and only the file itext.css inside it is read. Colour names are loaded first
   * so that colour properties can be resolved while the parser is calling back.
   */
  public void loadStyleSheet(File f) throws IOException {
    loadCSSColors();
    File itextCSS = new File(f, "itext.css");
    if (itextCSS.isFile() && itextCSS.canRead()) {
      ParserFactory pf = new ParserFactory();
      Parser p = null;
      try {
        p = pf.makeParser();
        p.setDocumentHandler(this);
        // The parser calls startSelector, property and endSelector synchronously for each rule.
        // Any Throwable is caught, so rules merged before a failure stay applied and the remaining
        // styles keep their values.
        p.parseStyleSheet(itextCSS.getCanonicalPath());
      } catch (Throwable e) {
        e.printStackTrace();
        LoggerConstants.DEFAULT_LOGGER.error("Cannot parse " + itextCSS.getCanonicalPath() + " " +
            e.getMessage() + ", using default styles");
      }
    }
    else {
      // A missing or unreadable file only logs a warning; the styles already registered stay
      // unchanged.
      LoggerConstants.DEFAULT_LOGGER.warn(itextCSS.getCanonicalPath() + " is not a file or cannot be read.");
    }
  }

  /**
   * Fonts are built from the colour and face fields as they are at call time, so later changes to
   * those fields do not reach the registered fonts. ResourceBundle.getBundle and getString throw
   * MissingResourceException if the chart bundle or its key is absent.
   */
  public void registerDefaultStyles(Locale locale) {
    registerStyle("normal", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    registerStyle("tableheadercell", buildFont(m_defaultFace, 9f, Font.BOLD, m_normalColor));
    registerStyle("boldtableheadercell", buildFont(m_defaultFace, 9f, Font.BOLD, m_normalColor));
    registerStyle("h1", buildFont(m_defaultFace, 18f, Font.NORMAL, m_headerColor));
    registerStyle("h2", buildFont(m_defaultFace, 14f, Font.BOLD, m_headerColor));
    registerStyle("h3", buildFont(m_defaultFace, 12f, Font.BOLD, m_headerColor));
    registerStyle("h4", buildFont(m_defaultFace, 10f, Font.BOLD, m_headerColor));
    registerStyle("h5", buildFont(m_defaultFace, 10f, Font.ITALIC, m_headerColor));
    registerStyle("link", buildFont(m_defaultFace, 9f, Font.UNDERLINE, m_linkColor));
    registerStyle("pre", buildFont("Courier", 9f, Font.NORMAL, m_normalColor));
    registerStyle("highlight", buildFont(m_defaultFace, 9f, Font.NORMAL, m_highlightColor));
    registerStyle("highlightpre", buildFont("Courier", 9f, Font.NORMAL, m_highlightColor));
    registerStyle("pciGlobal", buildFont(m_defaultFace, 10f, Font.BOLD, m_normalColor));
    registerStyle("boldDefault", buildFont(m_defaultFace, 10f, Font.BOLD, m_normalColor));
    registerStyle("failedPCI", buildFont(m_defaultFace, 10f, Font.BOLD, m_pciFailedColor));
    registerStyle("passedPCI", buildFont(m_defaultFace, 10f, Font.BOLD, m_pciPassedColor));
    registerStyle("summaryHeader", buildFont(m_defaultFace, 9f, Font.BOLD, m_normalColor));
    registerStyle("vulnCritical", buildFont(m_defaultFace, 9f, Font.NORMAL, m_vulnCritColor));
    registerStyle("vulnSevere", buildFont(m_defaultFace, 9f, Font.NORMAL, m_vulnSevColor));
    registerStyle("vulnModerate", buildFont(m_defaultFace, 9f, Font.NORMAL, m_vulnModColor));
    
    registerStyle("riskSummaryEndDayText", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    registerStyle("riskSummaryStartDayText", buildFont(m_defaultFace, 7f, Font.NORMAL, m_riskSummaryStartDayTextColor));
    
    registerStyle("percentageDecrement", buildFont(m_defaultFace, 9f, Font.BOLD, m_percentageDecrementColor));
    registerStyle("percentageIncrement", buildFont(m_defaultFace, 9f, Font.BOLD, m_percentageIncrementColor));
    // Cover page styles carry centre alignment and an extra integer passed to the ITextStyle
    // constructor.
    registerStyle("coverPageTitle", new ITextStyle(buildFont(m_defaultFace, 24f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 120));
    registerStyle("coverPageCustomerinfo", new ITextStyle(buildFont(m_defaultFace, 24f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 50));
    registerStyle("coverPageLogo", new ITextStyle(buildFont(m_defaultFace, 24f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 120));
    registerStyle("coverPageReportName", new ITextStyle(buildFont(m_defaultFace, 24f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 120));
    registerStyle("coverPageReportDate", new ITextStyle(buildFont(m_defaultFace, 12f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 75));
    registerStyle("coverPageScanDate", new ITextStyle(buildFont(m_defaultFace, 12f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 75));
    registerStyle("coverPageSessionDate", new ITextStyle(buildFont(m_defaultFace, 12f, Font.BOLD,
        m_normalColor), Element.ALIGN_CENTER, 75));
    // Same font as "normal" but with centre alignment, so a Paragraph using it is centred.
    registerStyle("alignCenter", new ITextStyle(buildFont(m_defaultFace, 9f, Font.NORMAL,
        m_normalColor), Element.ALIGN_CENTER));

    // PCI subsection style definitions
    registerStyle("pci1", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    registerStyle("pci2", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    registerStyle("pci3", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    registerStyle("pci4", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    registerStyle("pci5", buildFont(m_defaultFace, 9f, Font.NORMAL, m_normalColor));
    
    // fonts for the charts is based on the locale of the user, not CSS styling,
    // Intentionally not registered to avoid it being altered by css 
    
    //Set the font of the chart for the appropriate language. 
    ResourceBundle chartFonts = ResourceBundle.getBundle(CHART_FONTS_BUNDLE, locale);
    // getBundle falls back through the locale chain, for example from fr_CA to fr to the base
    // bundle.
    m_chartDefaultFace  = chartFonts.getString(CHART_DEFAULT_FACE);

  }

  /**
   * Wraps a bare font in a style so callers can register plain fonts.
   */
  public void registerStyle(String styleName, Font font) {
    registerStyle(styleName, new ITextStyle(font));
  }

  public void registerStyle(String styleName, ITextStyle style) {
    // Overwrites any style already stored under styleName.
    m_styles.put(styleName, style);
  }

  /**
   * Returns null for a name that was never registered or defined in CSS.
   */
  public ITextStyle getStyle(String styleName) {
    return m_styles.get(styleName);
  }

  /**
   * With no element, the precedence in the method below reduces to the "normal" style.
   */
  public void applyStyle(Phrase phrase) {
    applyStyle(null, phrase);
  }

  /**
   * Chooses a style in this order: preformat with highlight, highlight alone, preformat alone, a
   * Section heading level, the class attribute, and finally "normal".
   */
  public void applyStyle(IDocElement element, Phrase phrase) {
    String styleName = null;
    boolean preformat = false;
    boolean highlight = false;
    if (element != null) {
      // preformat is true when the attribute trimmed equals "true" in any case; highlight needs
      // exactly the string "1".
      String preformatAttrVal = element.getAttribute("preformat");
      preformat = ((preformatAttrVal != null) && preformatAttrVal.trim().equalsIgnoreCase(
          "true"));
      highlight = "1".equals(element.getAttribute("highlight"));
      styleName = element.getAttribute("class");
    }
    if (preformat && highlight) {
      applyStyle(phrase, getStyle("highlightpre"));
    }
    else if (highlight) {
      applyStyle(phrase, getStyle("highlight"));
    }
    else if (preformat) {
      applyStyle(phrase, getStyle("pre"));
    }
    else if (element instanceof Section) {
      // The level comes from an attribute named after the element, such as "sectionLevel" on an
      // element named "section". Integer.parseInt throws NumberFormatException on non-numeric
      // text.
      int level = 1;
      String levelValue = element.getAttribute(element.getName() + "Level");
      if (levelValue != null) {
        level = Integer.parseInt(levelValue);
      }
      // The level is clamped to 1..6, then 1 maps to h2, 2 to h3, 3 to h4 and 4 to 6 to h5. For
      // example, "0" becomes 1 and gives h2, while "9" becomes 6 and gives h5.
      if (level <= 0) {
        level = 1;
      }
      else if (level > 6) {
        level = 6;
      }
      switch (level) {
      case 1:
        styleName = "h2";
        break;
      case 2:
        styleName = "h3";
        break;
      case 3:
        styleName = "h4";
        break;
      default:
        styleName = "h5";
      }
      applyStyle(phrase, getStyle(styleName));
    }
    else {
      // A class attribute naming an unknown style leaves the phrase untouched.
      if (styleName == null) {
        styleName = "normal";
      }
      ITextStyle style = getStyle(styleName);
      if (style != null) {
        applyStyle(phrase, style);
      }
    }
  }

  /**
   * Uses the same precedence as the phrase version but has no Section case and no "normal"
   * fallback, so a chunk without a class attribute keeps its font.
   */
  public void applyStyle(IDocElement element, Chunk chunk) {
    String styleName = null;
    boolean preformat = false;
    boolean highlight = false;
    if (element != null) {
      String preformatAttrVal = element.getAttribute("preformat");
      preformat = ((preformatAttrVal != null) && preformatAttrVal.trim().equalsIgnoreCase(
          "true"));
      highlight = "1".equals(element.getAttribute("highlight"));
      styleName = element.getAttribute("class");
    }
    if (preformat && highlight) {
      applyStyle(chunk, getStyle("highlightpre"));
    }
    else if (highlight) {
      applyStyle(chunk, getStyle("highlight"));
    }
    else if (preformat) {
      applyStyle(chunk, getStyle("pre"));
    }
    else if (styleName != null) {
      // the class may name a style that was never registered
      ITextStyle style = getStyle(styleName);
      if (style != null) {
        applyStyle(chunk, style);
      }
    }
  }

  public void applyStyle(IDocElement element, List list) {
    // Requires "normal" to be registered; the list symbol is a bullet in that font, indented 10
    // points.
    list.setListSymbol(new Chunk(BULLET, getStyle("normal").getFont()));
     list.setSymbolIndent(10f);
  }

  public void applyStyle(IDocElement element, ListItem listItem) {
	// Every list item gets the "normal" font regardless of the element's attributes.
	listItem.setFont(getStyle("normal").getFont());
  }

  public void applyStyle(IDocElement element, Table table) {
	  // element must not be null here, because getAttribute is called on it directly. A class
	  // value not handled below leaves the table unchanged.
	  String styleName = element.getAttribute("class");
	 

  	// Base layout shared by unclassed and "noBackground" tables. The second setSpacing call wins,
  	// so spacing ends at 0.
  	if(styleName == null || styleName.equals("noBackground")){
	  table.setSpacing(1.0f);
	  // RTF table padding is smaller than in PDF, so RTF gets a larger padding.
	  if (this instanceof RTFStyleFactory) {
		table.setPadding(4);
	  }
	  else {
		table.setPadding(2);
	  }
	  table.setSpacing(0);
	  table.setBorder(Rectangle.TOP);
	  table.setBorderWidth(0);

	  table.setBorderColor(m_thBorderColor);
	  table.setWidth(100);
	  table.setAlignment(Element.ALIGN_CENTER);
	  
  	}
  
  	
  	// Only unclassed tables get row shading. The counter i counts every row, header rows included.
  	if (styleName == null) {  	   	 
    // use alternate row colouring.  
      Color bg = m_thBackground;
      Color altRowBgColour = m_altRowBGColor;
      Color borderColour = m_thBorderColor;
      int i = 0;    
      Iterator rows = table.iterator();
      while (rows.hasNext()) {
    	  Row row = (Row) rows.next();
    	  for (int cellNbr = 0; cellNbr < row.getColumns(); cellNbr++) {
    		  Object obj = row.getCell(cellNbr);
    		  // getCell returns Object, so anything that is not a Cell is skipped.
    		  if (obj instanceof com.lowagie.text.Cell) {
    			  Cell cell = (Cell) obj;
    			  cell.setBorderColor(borderColour);
    			  // Header cells take the header grey. Non-header cells are shaded when i is even:
    			  // with row 0 as the header, row 0 is grey, row 1 plain, row 2 light and row 3
    			  // plain.
    			  if (cell.isHeader()) {
    				  cell.setBackgroundColor(bg);
    			  }
    			  else if (i % 2 == 0) {
    				//even numbered rows, which would be odd
    				cell.setBackgroundColor(altRowBgColour);
    			  }
    		  }
    	  } 
    	  i++;
      }
  	} 
    else if (styleName.equals("chartTable")) {
    	//The EOD and BOD table does not require any border
    	table.setBorder(Rectangle.NO_BORDER);
    	// chartTable strips borders, spacing and padding from the table and every cell, and in RTF
    	// also centres each cell horizontally.
    	table.setBorderWidth(0);
    	table.setSpacing(0);
    	table.setPadding(0);
    	table.setAlignment(Element.ALIGN_CENTER);
    	
    	table.setWidth(100);
    	
    	//THe label and the image should  have no border
    	Iterator rows = table.iterator();
	    while (rows.hasNext()) {
	    	Row row = (Row) rows.next();
		    for (int cellNbr = 0; cellNbr < row.getColumns(); cellNbr++) {
			    Object obj = row.getCell(cellNbr);
			    if (obj instanceof com.lowagie.text.Cell) {
				    Cell cell = (Cell) obj;
				    cell.setBorder(Rectangle.NO_BORDER);
				    cell.setBorderWidth(0);
				    //In RTF, center align the cells in order
				    //for the vertical alignment of the chart images.
				    if (this instanceof RTFStyleFactory) {
				      cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				    }
			    }
		    } 
	    }
    } else if (styleName.equals("titleImage")) {
    	//The title image table does not require any border
    	table.setBorder(Rectangle.NO_BORDER);
    	// titleImage is laid out like chartTable, except that RTF cells are left aligned and
    	// centred vertically.
    	table.setBorderWidth(0);
    	table.setSpacing(0);
    	table.setPadding(0);
    	table.setAlignment(Element.ALIGN_CENTER);
    	
    	table.setWidth(100);
    	
    	//THe label and the image should  have no border
    	Iterator rows = table.iterator();
    	while (rows.hasNext()) {
    		Row row = (Row) rows.next();
    		for (int cellNbr = 0; cellNbr < row.getColumns(); cellNbr++) {
    			Object obj = row.getCell(cellNbr);
    			if (obj instanceof com.lowagie.text.Cell) {
    				Cell cell = (Cell) obj;
    				cell.setBorder(Rectangle.NO_BORDER);
    				cell.setBorderWidth(0);
    				//In RTF, left align the cells and center them vertically.
    				if (this instanceof RTFStyleFactory) {
    					cell.setHorizontalAlignment(Element.ALIGN_LEFT);
    					cell.setVerticalAlignment(Element.ALIGN_CENTER);
    			    }
    			}
    		} 
    	}
    } 
    else if (styleName.equals("riskSummaryTableHeader")) {
      // Header-style risk summary table with double the padding of the base layout: 8 in RTF and 4
      // otherwise.
      table.setSpacing(1.0f);
      // RTF table padding is smaller than in PDF, so RTF gets a larger padding.
  	  if (this instanceof RTFStyleFactory) {
  	    table.setPadding(8);
  	  }
  	  else {
  		table.setPadding(4);
  	  }
  	  table.setSpacing(0);
  	  table.setBorder(Rectangle.TOP);
  	  table.setBorderWidth(0);

  	  table.setBorderColor(m_thBorderColor);
  	  table.setWidth(100);
      // The horizontal and vertical alignment constants are combined with a bitwise OR into a
      // single value.
      table.setAlignment(Element.ALIGN_CENTER | Element.ALIGN_TOP);
      
      
      //shade the first column and the first row.
        Color bg = m_thBackground;
        Color borderColour = m_thBorderColor;
        Color altRowBgColour = m_highestRiskSummaryTextBGColor;
        int i = 0;    
        Iterator rows = table.iterator();
        while (rows.hasNext()) {
      	  Row row = (Row) rows.next();
      	  for (int cellNbr = 0; cellNbr < row.getColumns(); cellNbr++) {
    		  Object obj = row.getCell(cellNbr);
    		  if (obj instanceof com.lowagie.text.Cell) {
    			  Cell cell = (Cell) obj;
    			  cell.setBorderColor(borderColour);
    			  // Column 0 of every row takes the header grey, and the remaining cells of row 0
    			  // take the lighter summary colour. In a 3x3 table, all three first-column cells
    			  // are grey, cells (0,1) and (0,2) are light, and the other four are plain.
    			  if (cellNbr == 0) {
    				  cell.setBackgroundColor(bg);
    			  }
    			  else if (i == 0) {
    				cell.setBackgroundColor(altRowBgColour);
    			  }
    		  }
    	  } 
    	  i++;
        }
    }
  }

  /**
   * Sets only the parts the style defines; alignment applies only when the phrase is a Paragraph.
   */
  public void applyStyle(Phrase phrase, ITextStyle style) {
    if (style.hasFont()) {
      phrase.setFont(style.getFont());
    }
    if (style.hasLineLeading()) {
      phrase.setLeading(style.getLineLeading());
    }
    if(phrase instanceof Paragraph) {
      if (style.hasAlignment()) {
        ((Paragraph)phrase).setAlignment(style.getAlignment());
      }
    }
  }

  /**
   * A chunk takes only the font; leading and alignment do not apply to it.
   */
  public void applyStyle(Chunk chunk, ITextStyle style) {
    if (style.hasFont()) {
      chunk.setFont(style.getFont());
    }
  }

  /**
   * The SAC callbacks from here to namespaceDeclaration do nothing; only selectors and properties
   * affect styles.
   */
  public void comment(String comment) throws CSSException {
    // noop
  }

  public void endDocument(InputSource source) throws CSSException {
    // noop
  }

  public void endFontFace() throws CSSException {
    // noop
  }

  public void endMedia(SACMediaList media) throws CSSException {
    // noop
  }

  public void endPage(String name, String pseudo_page) throws CSSException {
    // noop
  }

  public void ignorableAtRule(String atRule) throws CSSException {
    // noop
  }

  public void startDocument(InputSource source) throws CSSException {
    // noop
  }

  public void startFontFace() throws CSSException {
    // noop
  }

  public void startMedia(SACMediaList media) throws CSSException {
    // noop
  }

  public void startPage(String name, String pseudo_page) throws CSSException {
    // noop
  }

  public void importStyle(String uri, SACMediaList media,
      String default_namespace_uri) throws CSSException {
    // noop
  }

  public void namespaceDeclaration(String prefix, String uri)
      throws CSSException {
    // noop
  }

  /**
   * Only the last selector of a group is used, so "h2, .pci1" names the rule "pci1". A class
   * condition gives the class name and an element selector gives the element name. Any other
   * selector, and an empty list, leaves STYLE_NAME unset after the clear.
   */
  public void startSelector(SelectorList selectors) throws CSSException {
    m_cssValues.clear();
    String styleName = null;
    int selectorCount = 0;
    if ((selectorCount = selectors.getLength()) == 0) {
      return;
    }
    Selector selector = selectors.item(selectorCount - 1);
    switch (selector.getSelectorType()) {
    case Selector.SAC_CONDITIONAL_SELECTOR:
      ConditionalSelector s = (ConditionalSelector) selector;
      Condition condition = s.getCondition();
      switch (condition.getConditionType()) {
      case Condition.SAC_CLASS_CONDITION:
        // the class name is used as the style name
        styleName = ((AttributeCondition) condition).getValue();
        break;
      }
      break;
    case Selector.SAC_ELEMENT_NODE_SELECTOR:
      styleName = ((ElementSelector) selector).getLocalName();
    }
    if (styleName != null) {
      m_cssValues.put(STYLE_NAME, styleName);
    }
  }

  /**
   * Recomputes the style name the same way startSelector does, so both callbacks agree for the
   * same rule. A rule without a usable name is dropped.
   */
  public void endSelector(SelectorList selectors) throws CSSException {
    int selectorCount = 0;
    if ((selectorCount = selectors.getLength()) == 0) {
      return;
    }
    Selector selector = selectors.item(selectorCount - 1);
    String styleName = null;
    switch (selector.getSelectorType()) {
    case Selector.SAC_CONDITIONAL_SELECTOR:
      ConditionalSelector s = (ConditionalSelector) selector;
      Condition condition = s.getCondition();
      switch (condition.getConditionType()) {
      case Condition.SAC_CLASS_CONDITION:
        // the class name is used as the style name
        styleName = ((AttributeCondition) condition).getValue();
        break;
      }
      break;
    case Selector.SAC_ELEMENT_NODE_SELECTOR:
      styleName = ((ElementSelector) selector).getLocalName();
    }
    if (styleName == null) {
      return;
    }
    // The collected values are merged into the existing style's font. An unknown name gets a new
    // style using the default face at 9 points in black, centred, with 75 as the extra constructor
    // value.
    ITextStyle style = getStyle(styleName);
    Font font = null;
    if (style != null) {
      font = style.getFont();
    }
    else {
      font = buildFont(m_defaultFace, 9f, Font.NORMAL, Color.BLACK);
      style = new ITextStyle(font, Element.ALIGN_CENTER, 75);
    }
    Color color = (Color) m_cssValues.get(COLOR);
    Integer intValue = null;
    Integer lineHeight = null;
    String textAlign = (String) m_cssValues.get(TEXT_ALIGN);
    String fontStyle = (String) m_cssValues.get(FONT_STYLE);
    String textDecor = (String) m_cssValues.get(TEXT_DECORATION);
    // font-style and text-decoration values are ORed into a fresh style value that replaces the
    // font's previous style bits. For example, italic plus underline gives ITALIC|UNDERLINE, and a
    // bold default given only font-style: italic loses its bold.
    if (fontStyle != null || textDecor != null) {
      int styleValue = Font.NORMAL;
      if (fontStyle != null) {
        styleValue = styleValue | Font.getStyleValue(fontStyle);
      }
      if (textDecor != null) {
        styleValue = styleValue | Font.getStyleValue(textDecor);
      }
      font.setStyle(styleValue);
    }
    if (color != null) {
      font.setColor(color);
    }
    if ((intValue = (Integer) m_cssValues.get(FONT_SIZE)) != null) {
      // Font size is stored as an integer, so fractional sizes were already truncated in
      // property().
      font.setSize(intValue.intValue());
    }
    if (textAlign != null) {
      // alignmentValue returns -1 for unknown names; the existing alignment is then kept and a
      // warning is logged.
      if (ElementTags.alignmentValue(textAlign) != -1) {
        style.setAlignment(ElementTags.alignmentValue(textAlign));
      }
      else {
        LoggerConstants.DEFAULT_LOGGER.warn("Error unsupported text alignment value " + textAlign);
      }
    }
    if ((lineHeight = (Integer) m_cssValues.get(LINE_HEIGHT)) != null) {
      style.setLineLeading(lineHeight.intValue());
    }
    style.setFont(font);
    // Stores the style even when it is newly created, so CSS can define names that
    // registerDefaultStyles never registered.
    m_styles.put(styleName, style);
  }

  /**
   * Stores a declaration only for a recognised property with a matching value type. Colours go
   * through getColorValue; font-style, text-decoration and text-align take identifiers or strings;
   * font-size and line-height take plain numbers.
   */
  public void property(String name, LexicalUnit value, boolean important)
      throws CSSException {
    int mapSizeBefore = m_cssValues.size();
    if (COLOR.equals(name)) {
      Color colorValue = getColorValue(value);
      if (colorValue != null) {
        m_cssValues.put(name, colorValue);
      }
    }
    else {
      switch (value.getLexicalUnitType()) {
      case LexicalUnit.SAC_IDENT:
      case LexicalUnit.SAC_STRING_VALUE:
        if (FONT_STYLE.equals(name) || TEXT_DECORATION.equals(name) || TEXT_ALIGN.equals(name)) {
          m_cssValues.put(name, value.getStringValue());
        }
        break;
      case LexicalUnit.SAC_INTEGER:
        if (FONT_SIZE.equals(name) || LINE_HEIGHT.equals(name)) {
          m_cssValues.put(name, value.getIntegerValue());
        }
        break;
      case LexicalUnit.SAC_REAL:
        if (FONT_SIZE.equals(name) || LINE_HEIGHT.equals(name)) {
          // Real numbers are truncated, so 10.7 becomes 10. Values with units such as 12pt have
          // their own lexical type and fall through unstored.
          m_cssValues.put(name, new Float(value.getFloatValue()).intValue());
        }
        break;
      }
    }
    // If the map did not grow, the declaration was treated as rejected and a warning names the
    // rule and the property.
    if (mapSizeBefore == m_cssValues.size()) {
      LoggerConstants.DEFAULT_LOGGER.warn("Error processing css attribute " + m_cssValues.get(STYLE_NAME) + ":" + name);
    }
  }

  public Font buildFont(String face, float size, int style, Color color) {
    // Delegates to iText's FontFactory, which looks fonts up by face name.
    return FontFactory.getFont(face, size, style, color);
  }

  /**
   * Fills the shared colour map only once; later calls return immediately. If the bundle is
   * missing, the map stays null.
   */
  private void loadCSSColors() {
    if (m_cssColors == null) {
      ResourceBundle cssColors = null;
      try {
        HashMap colors = new HashMap();
        cssColors = ResourceBundle.getBundle("com.belbeno.nexpose.report.ITextStyleFactory");
        Set keys = cssColors.keySet();
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
          String key = (String) iter.next();
          String value = cssColors.getString(key);
          try {
            // Color.decode accepts forms such as "#RRGGBB" or "0xRRGGBB". Entries that fail to
            // decode are logged and skipped, so the rest still load.
            Color color = Color.decode(value);
            if (value != null) {
              colors.put(key, color);
            }
          }
          catch (NumberFormatException nfe) {
            LoggerConstants.DEFAULT_LOGGER.error("CSS color " + key + " is not a number.");
          }
        }
        if (m_cssColors == null) {
          m_cssColors = colors;
        }
      }
      catch (MissingResourceException mre) {
        // color bundle not found, leave the CSS colors unset
      }
    }
  }

  /**
   * Returns null when the value cannot be resolved, which makes property() skip it and log a
   * warning.
   */
  private Color getColorValue(LexicalUnit value) {
    Color result = null;
    short lexicalUnitType = value.getLexicalUnitType();
    if (lexicalUnitType == LexicalUnit.SAC_IDENT) {
      // Names are lowercased before lookup, so "Navy" and "navy" find the same entry.
      result = (Color) m_cssColors.get(value.getStringValue().toLowerCase());
      if (result == null) {
        LoggerConstants.DEFAULT_LOGGER.warn("Unsupported CSS color name " + value.getStringValue() +
            ", see W3C CSS specification for list of supported colors");
      }
    }
    else if (lexicalUnitType == LexicalUnit.SAC_RGBCOLOR) {
      // The rgb() parameters form a chain that alternates numbers and comma separators, so each
      // step skips one separator. For rgb(0, 90, 156): 0, comma, 90, comma, 156, then a null
      // separator ends the loop.
      LexicalUnit values[] = new LexicalUnit[] { null, null, null };
      LexicalUnit params = value.getParameters();
      int i = 0;
      while (params != null) {
        values[i] = params;
        LexicalUnit sep = params.getNextLexicalUnit();
        if (sep == null) {
          break;
        }
        params = sep.getNextLexicalUnit();
        i++;
      }
      // Fewer than three numbers leaves a null slot, so no colour is built.
      if (values[0] == null || values[1] == null || values[2] == null) {
        LoggerConstants.DEFAULT_LOGGER.warn("Failure parsing CSS RGB value");
      }
      else {
        result = new Color(values[0].getIntegerValue(), values[1].getIntegerValue(), values[2]
            .getIntegerValue());
      }
    }
    return result;
  }
}
