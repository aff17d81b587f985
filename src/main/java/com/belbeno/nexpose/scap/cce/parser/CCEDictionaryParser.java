package com.belbeno.nexpose.scap.cce.parser;

import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.cce.CCEParameter;
import com.belbeno.assessment.policy.scap.cce.CCEReference;
import com.belbeno.assessment.policy.scap.cce.CCEReferenceValue;
import com.belbeno.assessment.policy.scap.cce.CCETechnicalMechanism;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scap.cce.CCEDictionary;
import com.belbeno.nexpose.scap.cce.CCEDictionaryException;
import com.belbeno.nexpose.scap.cce.CCEObjectFactory;
import com.belbeno.nexpose.scap.cce.importer.CCEDictionaryImporter;
import com.belbeno.xml.StopParseException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>CCEDictionaryParser</code> class is used to parse NIST's CCE
 * dictionary.
 *
 */
public class CCEDictionaryParser extends DefaultHandler {

	/** CCE XML tags */
	private static final String CCE_LIST_PROP = "cce:cce_list";
	private static final String CCE_PROP = "cce";
	private static final String CCE_ID_PROP = "cce_id";
	private static final String CCE_PLATFORM_PROP = "platform";
	private static final String CCE_MODIFIED_PROP = "modified";
	private static final String CCE_DEPRECATED_PROP = "deprecated";
	private static final String CCE_VERSION_PROP = "version";
	private static final String CCE_DESCRIPTION_PROP = "description";
	private static final String CCE_PARAMETER_PROP = "parameter";
	private static final String CCE_TECHNICAL_MECHANISM_PROP = "technical_mechanism";
	private static final String CCE_RESOURCE_ID_PROP = "resource_id";
	private static final String CCE_REFERENCE_PROP = "reference";

	/**
	 * Used to parse the dates in the dictionary into <code>Date</code> objects.
	 */
	private final DateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Text of the element being read. It is reset at each start tag and read at
	 * each end tag.
	 */
	private final StringBuilder m_buffer = new StringBuilder();

	private final CCEObjectFactory m_cceObjectFactory =
			new CCEObjectFactory();

	private final File m_cceDictionaryFile;

	/**
	 * Component used to import and process the parsed CCE dictionary.
	 */
	private CCEDictionaryImporter m_dictionaryHandler;

	/**
	 * CCE item that we're currently processing
	 */
	private CCEItem m_cceItem;

	/**
	 * CCE reference that we're currently processing
	 */
	private String m_cceReferenceID;

	/**
	 * Creates an instance of the <code>CCEDictionaryParser</code> class.
	 *
	 * @param cceDictionaryFile
	 * 		The dictionary file to import
	 */
	public CCEDictionaryParser(File cceDictionaryFile) {
		Objects.requireNonNull(cceDictionaryFile,"The cceDictionaryFile parameter cannot be null");
		if (!cceDictionaryFile.isFile()) {
			throw new IllegalArgumentException("CCE dictionary file must be a valid file.");
		}
		m_cceDictionaryFile = cceDictionaryFile;
	}

	/**
	 * Returns true when the whole file was read, and false when the importer declined the
	 * dictionary and parsing stopped early. Other failures throw.
	 */
	public boolean parseDictionary(CCEDictionaryImporter dictionaryHandler) throws CCEDictionaryParseException {
		Objects.requireNonNull(dictionaryHandler, "The dictionaryHandler parameter cannot be null.");

		m_dictionaryHandler = dictionaryHandler;

		long start = System.currentTimeMillis();
		try {
			LoggerConstants.DEFAULT_LOGGER.debug("[CCEDictionaryParser] Begin parsing CCE dictionary.");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(m_cceDictionaryFile, this);
			// Reached only when the parser ran to the end of the document.
			return true;
		} catch (StopParseException e) {
			LoggerConstants.DEFAULT_LOGGER.debug("[CCEDictionaryParser] Parsing stopped: {}", e.getMessage());
		} catch (SAXException | ParserConfigurationException | IOException e) {
			throw new CCEDictionaryParseException(e);
		} finally {
			LoggerConstants.DEFAULT_LOGGER.debug("[CCEDictionaryParser] {}",
				LogUtils.format("Finished parsing CCE dictionary.", LogUtils.withTime(start)));
		}
		// Reached only through the early-stop path above.
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		m_buffer.setLength(0);
		// Stays null when the modified attribute is missing or cannot be parsed. The dictionary or
		// item is then built with a null date.
		Date cceModified = null;
		if (qName.equals(CCE_LIST_PROP) || qName.equals(CCE_PROP)) {
			//The 'modified' attribute applies both to the CCE dictionary as a whole and to each entry.
			String cceModifiedAsString = attributes.getValue(CCE_MODIFIED_PROP);
			if (cceModifiedAsString != null) {
				try {
					cceModified = m_dateFormatter.parse(cceModifiedAsString);
				} catch (ParseException e) {
					LoggerConstants.DEFAULT_LOGGER.debug("[CCEDictionaryParser] {}:{}", e.getMessage(),e.getErrorOffset());
				}
			}
		}

		if (qName.equals(CCE_LIST_PROP)) {
			String dictionaryVersion = attributes.getValue(CCE_VERSION_PROP);

			// need to instantiate CCE dictionary for processing
			CCEDictionary cceDictionary = new CCEDictionary(cceModified, dictionaryVersion, new Date());
			try {
				boolean stored = m_dictionaryHandler.handleCCEDictionary(cceDictionary);
				// Stopping at the list tag means no item is imported when the dictionary was not
				// stored.
				if (!stored) {
					throw new StopParseException("Dictionary parsing stopped.");
				}
			} catch (CCEDictionaryException e) {
				// SAX callbacks may only throw SAXException, so the checked repository error is
				// wrapped here.
				throw new SAXException(e);
			}
		} else if (qName.equals(CCE_PROP)) {
			String cceID = attributes.getValue(CCE_ID_PROP);
			String platform = attributes.getValue(CCE_PLATFORM_PROP);
			String deprecatedAsString = attributes.getValue(CCE_DEPRECATED_PROP);
			// Boolean.valueOf gives true only for "true" in any case. A missing or other value
			// gives false.
			boolean deprecated = Boolean.valueOf(deprecatedAsString);

			// Replaces the previous item. Description, parameters, mechanisms and references are
			// added to this one until its end tag.
			m_cceItem = new CCEItem(cceID, platform, cceModified);
			m_cceItem.setDeprecated(deprecated);
		} else if (qName.equals(CCE_REFERENCE_PROP)) {
			// Remembered so the reference text read at the end tag can be paired with this
			// resource ID.
			m_cceReferenceID = attributes.getValue(CCE_RESOURCE_ID_PROP);
		}
	}

	/**
	 * Order of call-backs:
	 * 1) startElement
	 * 2) characters
	 * 3) endElement
	 * Note that this isn't always true. The step 2 might not happen when the
	 * element is empty or there is only an attribute set. Since we only
	 * "buffer" characters and combine them later on, we don't need to worry
	 * about the order of the events or if they're duplicated over multiple
	 * calls
	 */
	@Override
	public void characters(char[] temporaryCharacters,
			int offset, int length) {
		String currentData = new String(temporaryCharacters, offset, length);
		m_buffer.append(currentData);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// order of calling: startElement->characters->endElement
		if (qName.equals(CCE_PROP)) {
			// done with an CCE item, indicate:
			try {
				// The item is passed on only at its end tag, once all of its child elements have
				// been collected.
				m_dictionaryHandler.handleCCEItem(m_cceItem);
			} catch (CCEDictionaryException e) {
				throw new SAXException(e);
			}
		} else {
			// Every other end tag reads the buffer, including tags not handled below, which simply
			// ignore it.
			String data = m_buffer.toString().trim();

			if (qName.equals(CCE_DESCRIPTION_PROP)) {
				if (data.isEmpty()) {
					// no content? This indicates an empty line.
					return;
				}
				m_cceItem.setDescription(data);
			} else if (qName.equals(CCE_PARAMETER_PROP)) {
				if (data.isEmpty()) {
					// no content? This indicates an empty line.
					return;
				}
				CCEParameter cceParameter = m_cceObjectFactory.getCCEParameter(data);
				m_cceItem.addParameter(cceParameter);
			}	else if (qName.equals(CCE_TECHNICAL_MECHANISM_PROP)) {
				if (data.isEmpty()) {
					// no content? This indicates an empty line.
					return;
				}
				CCETechnicalMechanism cceTechMech = m_cceObjectFactory.getCCETechnicalMechanism(data);
				m_cceItem.addTechnicalMechanism(cceTechMech);
			} else if (qName.equals(CCE_REFERENCE_PROP)) {
				if (data.isEmpty()) {
					// no content? This indicates an empty line.
					return;
				}
				CCEReferenceValue cceRefValue = m_cceObjectFactory.getCCEReferenceValue(data);
				// Pairs the resource ID from the start tag with the text read between the tags.
				CCEReference cceRefID = m_cceObjectFactory.getCCEReference(m_cceReferenceID, cceRefValue);
				m_cceItem.addReference(cceRefID);
			}
		}
	}
}
