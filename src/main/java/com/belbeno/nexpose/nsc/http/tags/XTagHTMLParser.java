package com.belbeno.nexpose.nsc.http.tags;

import com.belbeno.io.IOTools;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX content and lexical handler that splits an XHTML file into a flat list of HTMLString runs
 * (plain markup and text) and Tag trees (elements whose prefix names a known tag library). Parse
 * state lives in fields, so an instance handles only one parse at a time.
 */
public final class XTagHTMLParser extends DefaultHandler implements LexicalHandler
{
	/**
	 * Tag library container
	 */
	private ITagLibraryContainer m_tlContainer = null;

	/**
	 * Initialized flag
	 */
	private boolean m_initialized = false;

	/**
	 * SAX parser factory
	 */
	private SAXParserFactory m_factory = null;

	/**
	 * SAX parser
	 */
	private SAXParser m_parser = null;

	/**
	 * The content.
	 */
	private List<Object> m_content;

	/**
	 * The current HTML run.
	 */
	private HTMLString m_curHtmlRun;

	/**
	 * The current Tag.
	 */
	private Tag m_curTag;

	/**
	 * The file we're parsing.
	 */
	private File m_file;

	/**
	 * The directory containing XML DTDs
	 */
	private File m_dtdDir = new File("htroot/dtd");

	/**
	 * Cached DTDs
	 */
	protected static Map<String, String> ms_cachedDTDs = new HashMap<String, String>();

	/**
	 * Creates the namespace-aware SAX parser and registers this object as its
	 * lexical handler.
	 */
	public void init() throws TagException, SAXException
	{
		try {
			// Create factory
			m_factory = SAXParserFactory.newInstance();
			m_factory.setNamespaceAware(true);

			// Create parser
			m_parser = m_factory.newSAXParser();
			// Comments, CDATA bounds and entity boundaries only arrive through the lexical-handler
			// property. Without it, endEntity would never be called and entity text inside tags
			// would be lost.
			m_parser.getXMLReader().setProperty("http://xml.org/sax/properties/lexical-handler", (LexicalHandler)this);
		}
		catch (ParserConfigurationException e) {
			throw new TagException(e);
		}
		catch (SAXException e) {
			// The flag is set only after both the factory and the parser were built, so parse()
			// refuses to run after a failed init().
			m_initialized = false;
			throw new TagException(e);
		}

		m_initialized = true;
	}

	/**
	 * Parses the given file into a list of HTML runs and tags.
	 */
	public List<Object> parse(File f) throws TagException
	{
		// Init check
		if (!m_initialized)
			throw new TagException("XTagHTML parser not initialized.");

		// Check for null input param
		if (null == f)
			throw new IllegalArgumentException("File param cannot be null.");

		// Store references for our ContentHandler methods
		m_file = f;
		// The container is fetched on every parse, so libraries registered after init() are still
		// recognized.
		m_tlContainer = BasicTagLibraryContainer.getInstance();
		if (null == m_tlContainer)
			throw new TagException("parser needs non-null tag lib container");

		// Create the content
		m_content = new ArrayList<Object>();

		// Parse the file
		try {
			// All handler callbacks run synchronously inside this call, filling m_content before
			// it is returned.
			m_parser.parse(f, this);
		}
		catch (SAXException e) {
			throw new TagException(e);
		}
		catch (IOException e) {
			throw new TagException(e);
		}

		// Return the parsed content
		return m_content;
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException
	{
		// Reset current HTML run and tag
		m_curHtmlRun = null;
		m_curTag = null;
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException
	{
		// If last item parsed was HTML, add it to the content list
		if (m_curHtmlRun != null) {
			// Trailing markup or text after the last library tag is only flushed here; without
			// this, the document's tail would be dropped.
			m_content.add(m_curHtmlRun);
			m_curHtmlRun = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String ns, String localName, String qName, Attributes atts) throws SAXException
	{
		// Library name is the prefix before ':'. For example, "ui:grid" gives libName "ui" and
		// tagName "grid". The qName is used as a fallback when the parser reports an empty local
		// name.
		int index = qName.indexOf(':');
		String tagName = localName;
		String libName = null;

		// If there is no qualifier then the special libName is null
		if (index == -1) {
			if (tagName.length() == 0)
				tagName = qName;
		}
		// If there is a qualifier then use it for libName
		else {
			if (tagName.length() == 0)
				tagName = qName.substring(index + 1, qName.length());
			libName = qName.substring(0, index);
		}

		// Inner tag
		if (m_curTag != null) {
			// Once inside a library tag, every nested element becomes a child Tag, whatever its
			// prefix.
			Tag tag = createTag(libName, localName, atts);
			m_curTag.addChild(tag);
			m_curTag = tag;
		}
		// Tag part of any library
		else if (libName != null && m_tlContainer.hasLibrary(libName)) {
			// Commit and clear any existing string run
			if (m_curHtmlRun != null) {
				// The pending HTML run is committed before the tag, so m_content keeps document
				// order.
				m_content.add(m_curHtmlRun);
				m_curHtmlRun = null;
			}

			// Create tag with attributes
			Tag tag = createTag(libName, localName, atts);

			// Add to content list
			m_content.add(tag);

			// Set current tag
			m_curTag = tag;
		}
		// Otherwise just output the literal tag name and attributes
		else {
			// Unknown or unprefixed elements are echoed as literal markup. For example, <p
			// class="x"> is rebuilt as the text <p class="x">.
			if (m_curHtmlRun == null)
				m_curHtmlRun = new HTMLString();

			// Add tag to HTML run
			m_curHtmlRun.addContent('<');
			m_curHtmlRun.addContent(tagName);
			if (atts != null) {
				for (int i = 0; i < atts.getLength(); i++) {
					String attrName = atts.getLocalName(i);
					if (attrName.length() == 0)
						attrName = atts.getQName(i);
					m_curHtmlRun.addContent(' ');
					m_curHtmlRun.addContent(attrName);
					m_curHtmlRun.addContent("=\"");
					m_curHtmlRun.addContent(atts.getValue(i));
					m_curHtmlRun.addContent('"');
				}
			}
			m_curHtmlRun.addContent('>');
		}
	}

	/**
	 * Helper function to create a tag object.
	 * @param libName The library name.
	 * @param tagName The tag name.
	 * @param atts The tag attributes.
	 * @return The tag object.
	 */
	private Tag createTag(String libName, String tagName, Attributes atts)
	{
		Tag tag = new Tag();

		// Set the library and tag names
		tag.setLibName(libName);
		tag.setTagName(tagName);

		// Add all attributes as parameters
		if (null != atts) {
			String attrName = null;
			for (int i = 0; i < atts.getLength(); i++) {
				attrName = atts.getLocalName(i);
				if (attrName.length() == 0)
					attrName = atts.getQName(i);
				tag.addParam(attrName, atts.getValue(i));
			}
		}

		return tag;
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String ns, String localName, String qName) throws SAXException
	{
		// Inside a library tag every nested element is a Tag, so every end tag there steps back up
		// to the parent Tag.
		// Inside of tag
		if (m_curTag != null) {
			// Point to our parent tag
			m_curTag = m_curTag.getParent();
		}
		// Otherwise just output as usual
		else {
			// Start a new HTML run if needed
			if (m_curHtmlRun == null)
				m_curHtmlRun = new HTMLString();

			// Add tag to HTML run
			m_curHtmlRun.addContent("</");
			m_curHtmlRun.addContent(localName);
			m_curHtmlRun.addContent('>');
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
	 */
	@Override
	public void comment(char[] ch, int start, int length) throws SAXException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	@Override
	public void startCDATA() throws SAXException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	@Override
	public void endCDATA() throws SAXException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
	 */
	@Override
	public void startEntity(String name) throws SAXException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
	 */
	@Override
	public void endEntity(String name) throws SAXException
	{
		// Entities outside a library tag are ignored here; their replacement text already reaches
		// characters(). Inside a tag, the four named entities are turned into text. Any other name
		// adds an empty string.
		if( m_curTag != null )
		{
			String characters = "";
			if( name.equals( "lt" ) ) {
				characters = "<";
			} else if( name.equals( "gt" ) ) {
				characters = ">";
			} else if( name.equals( "amp" ) ) {
				characters = "&";
			} else if ( name.equals( "nbsp" ) ) {
				characters = "\u00A0";
			}

			// Text is appended to the current TextTag when there is one. Otherwise a new TextTag
			// child is created for it.
			if( m_curTag instanceof TextTag ) {
				((TextTag)m_curTag).add( characters );
			} else {
				TextTag textTag = new TextTag();
				textTag.add( characters );
				m_curTag.addChild( textTag );
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public void startDTD(String name, String publicId, String systemId) throws SAXException
	{
		// Ignore
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endDTD()
	 */
	@Override
	public void endDTD() throws SAXException
	{
		// Ignore
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// HTML character data
		if (m_curTag == null) {
			// Start a new HTML run if needed
			if (m_curHtmlRun == null)
				m_curHtmlRun = new HTMLString();

			m_curHtmlRun.addContent(ch, start, length);
		}
		// Character data inside of tag (pass to text tag)
		else if (m_curTag instanceof TextTag) {
			((TextTag)m_curTag).addChars(ch, start, length);
		}
		// Otherwise add child text tag
		else if ((length > 0) && (new String(ch, start, length).trim().length() > 0)) {
			TextTag textTag = new TextTag();
			textTag.addChars(ch, start, length);
			m_curTag.addChild(textTag);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
	 */
	@Override
	public void warning(SAXParseException e) throws SAXException
	{
		// Warnings and recoverable errors are logged with the file name and not rethrown, so
		// parsing continues past them.
		LoggerConstants.DEFAULT_LOGGER.warn(m_file + ".", e);
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	@Override
	public void error(SAXParseException e) throws SAXException
	{
		LoggerConstants.DEFAULT_LOGGER.error(m_file + ".", e);
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	@Override
	public void fatalError(SAXParseException e) throws SAXException
	{
		LoggerConstants.DEFAULT_LOGGER.error(m_file + ".", e);
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#resolveEntity(java.lang.String,
	 *      java.lang.String)
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException
	{
		// Resolves DTDs from the local htroot/dtd directory instead of the systemId location. The
		// resolved text is cached by file name across all parser instances.
		String dtdText;

		try {
			// Chop off URL path, crudely
			int slash1 = systemId.lastIndexOf('/');
			// Both separator kinds are checked, so the last path component is kept. For example,
			// "a/b\\x.dtd" becomes "x.dtd". A systemId ending in a separator is kept whole.
			int slash2 = systemId.lastIndexOf('\\');

			// Find slash mark closest to end
			if (slash2 > slash1)
				slash1 = slash2;
			if ((slash1 != -1) && (slash1 < (systemId.length() - 1))) {
				systemId = systemId.substring(slash1 + 1);
			}

			// Check cache first
			synchronized (ms_cachedDTDs) {
				// The cache is read and written in separate locked blocks. Two threads may both
				// load the same file; the later put stores the same text.
				dtdText = ms_cachedDTDs.get(systemId);
			}

			if (dtdText == null) {
				// The canonical path resolves any ".." segments before the directory check.
				File dtdFile = new File(m_dtdDir, systemId);
				dtdFile = dtdFile.getCanonicalFile();

				if (IOTools.under(dtdFile, m_dtdDir) != -1) {
					throw new SAXException("Illegal DTD systemId: " + systemId);
				}

				// A missing DTD is cached as empty text, so the parser gets an empty DTD and the
				// disk is not checked again for that name.
				if (dtdFile.isFile())
					dtdText = new String(IOTools.readIntoMemory(dtdFile), "UTF-8");
				else
					dtdText = "";

				// Add to cache
				synchronized (ms_cachedDTDs) {
					ms_cachedDTDs.put(systemId, dtdText);
				}
			}
		}
		catch (IOException e) {
			throw new SAXException(e);
		}

		// Create input source to return
		InputSource iSrc = new InputSource(new StringReader(dtdText));
		iSrc.setPublicId(publicId);
		iSrc.setSystemId(systemId);

		return iSrc;
	}
}
