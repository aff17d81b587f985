package com.belbeno.nexpose.scap.cce.parser;

import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.assessment.policy.scap.cce.NIST80053ControlEntry;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.scap.cce.CCEComplianceMappingException;
import com.belbeno.nexpose.scap.cce.CCEComplianceMappingVersion;
import com.belbeno.xml.StopParseException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The <code>CCEComplianceMappingParser</code> class is used to parse the CCE to
 * compliance mapping file in order to associate existing CCE items, in the repo,
 * to their corresponding NIST.SP.800-53 control mappings
 *
 */
public class CCEComplianceMappingParser extends DefaultHandler {
	private File m_cceComplianceMappingFile;
	private CCEComplianceMappingHandler m_complianceMappingHandler;
	/**
	 * CCE ID string to the repository items carrying that ID. One ID can match several items, and
	 * each gets the same controls.
	 */
	private Map<String, Set<CCEItemID>> m_cceItemIDMap;
	private String m_currCCEId;
	/**
	 * Published date of the current mapping element, read at its start tag and used when its end
	 * tag builds the control entry.
	 */
	private Date m_controlPublished;

	/**
	 * Controls gathered for the current entry, cleared at every entry end tag.
	 */
	private ArrayList<NIST80053ControlEntry> m_complianceMappingList = new ArrayList<>();

	/**
	 * One formatter per parser instance, because SimpleDateFormat is not thread-safe and must not
	 * be shared between threads.
	 */
	private final DateFormat m_dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Text of the element being read, built up across characters calls.
	 */
	private final StringBuilder m_buffer = new StringBuilder();

	/**
	 * Various XML elements
	 */
	private static final String ENTRY = "entry";
	private static final String NVD = "nvd";

	private static final String PUBLISHED = "published";
	private static final String SCAP_CORE_MAPPING = "scap-core:mapping";

	private static final String NVD_XML_VERSION = "nvd_xml_version";
	private static final String NVD_PUB_DATE = "pub_date";

	/**
	 * Creates an instance of the <code>CCEComplianceMappingParser</code> class.
	 *
	 * @param cceComplianceMappingFile
	 * 		The CCE compliance mapping XML file
	 */
	public CCEComplianceMappingParser(File cceComplianceMappingFile) {
		m_cceComplianceMappingFile =
			Objects.requireNonNull(cceComplianceMappingFile, "The file parameter cannot be null");
		if (!m_cceComplianceMappingFile.isFile()) {
			throw new IllegalArgumentException("CCE Compliance Mapping file must be a valid file.");
		}
	}

	/**
	 * Parse the compliance mapping for the given <code>CCEComplianceMappingHandler</code>.
	 *
	 * @param complianceMappingHandler
	 * 		The <code>CCEComplianceMappingHandler</code> object containing the CCE entries and mapped NIST.SP.800-53 controls
	 * @param cceIDRepositoryMap
	 * 		The mapping between <code>CCEID</code> (the <code>String</code> object) to <code>CCEItemID</code> objects.
	 *
	 * @throws CCEComplianceMappingException
	 */
	public void parseComplianceMapping(CCEComplianceMappingHandler complianceMappingHandler, Map<String, Set<CCEItemID>> cceIDRepositoryMap)
		throws CCEComplianceMappingException {

		Objects.requireNonNull(complianceMappingHandler, "The handler parameter cannot be null");
		Objects.requireNonNull(cceIDRepositoryMap, "The cceItemIDMap parameter cannot be null");
		m_complianceMappingHandler = complianceMappingHandler;
		m_cceItemIDMap = cceIDRepositoryMap;
		// The handler and map are kept in fields because the SAX callbacks below have no other way
		// to reach them.
		long startTime = System.currentTimeMillis();
		try {
			logDebug("Begin parsing CCE compliance mapping to NIST.SP.800-54.");
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			parser.parse(m_cceComplianceMappingFile, this);
		} catch (StopParseException e) {
			// An early stop means the mapping was not stored. It ends the parse normally instead
			// of raising an error.
			logDebug("Parsing stopped: " + e.getMessage() + '.');
		} catch (SAXException | ParserConfigurationException | IOException e) {
			throw new CCEComplianceMappingException(e);
		} finally {
			logDebug(LogUtils.format("Finished parsing CCE compliance mapping to NIST.SP.800-54.",
					LogUtils.withTime(startTime)));
		}
	}

	/************************* DefaultHandler methods ****************************/
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Stays null when pub_date cannot be parsed, and the version is then built with a null
		// date.
		Date nvdPubDate = null;
		if (qName.equals(NVD)) {
			// first tag read in the compliance mapping doc. Process what we can.
			try {
				nvdPubDate = m_dateFormatter.parse(attributes.getValue(NVD_PUB_DATE));
			} catch (ParseException e) {
				logDebug(e.getMessage() + e.getErrorOffset());
			}
			String complianceMapVersion = attributes.getValue(NVD_XML_VERSION);
			CCEComplianceMappingVersion cceCompMapVersion = new CCEComplianceMappingVersion(nvdPubDate, complianceMapVersion, new Date());
			try {
				boolean stored = m_complianceMappingHandler.handleCCEComplianceMap(cceCompMapVersion);
				// Throwing from the first tag stops the whole file, so no entry is mapped when the
				// version was not stored.
				if (!stored) {
					throw new StopParseException("CCE compliance map parsing stopped.");
				}
			} catch (CCEComplianceMappingException e) {
				// SAX callbacks may only throw SAXException, so the checked repository error is
				// wrapped here.
				throw new SAXException(e);
			}
		} else if (qName.equals(ENTRY)) {
			/**The id attribute will then be used to look up the matching CCE items that already exist in the CCE table.*/
			m_currCCEId = attributes.getValue("id");
		} else if (qName.equals(SCAP_CORE_MAPPING)) {
			/**The NIST.SP.800-53 controls have to be added to our table for reporting later.*/
			m_buffer.setLength(0);
			String complianceMapPubDate = attributes.getValue(PUBLISHED);
			try {
				m_controlPublished = m_dateFormatter.parse(complianceMapPubDate);
			} catch (ParseException e) {
				logDebug(e.getMessage() + e.getErrorOffset());
			}
		}
	}

	@Override
	public void characters(char[] temp, int start, int length) {
		String currentData = new String(temp, start, length);
		// A chunk starting with a newline is whitespace between tags and resets the buffer. Other
		// chunks are appended because SAX may split one text node over several calls.
		if (currentData.startsWith("\n")) {
			// i.e. this is the newline we get before the beginning of the same tag
			// the open tag has no text. So clear this blank piece of data
			m_buffer.delete(0, m_buffer.length());
		} else {
			m_buffer.append(currentData);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (qName.equals(ENTRY))
		{
			// An entry whose ID matches no stored item is skipped, but its collected controls are
			// still cleared below.
			Set<CCEItemID> currentCCEItemIDSet = m_cceItemIDMap.get(m_currCCEId);
			if (currentCCEItemIDSet != null) {
				/**
				 * The CCE items in the repository that match the CCE ID of the
				 * current entry; each of them gets the collected compliance mappings.
				 */
				CCEItem.CCEItemID[] cceItemIDArray = currentCCEItemIDSet.toArray(new CCEItemID[currentCCEItemIDSet.size()]);

				for (CCEItem.CCEItemID currentCceItemID : cceItemIDArray) {
					try {
						/**m_complianceMappingList is a member variable, and will be overwritten in the next <entry> ...</entry>
						 * element being parsed. Thus we have to pass in a copy of the list to make sure the each current <entry> ...</entry>
						 * element being parsed has the corresponding compliance mappings.
						 */
						m_complianceMappingHandler.handleCCEItemToComplianceMapping(
							currentCceItemID, new ArrayList<>(m_complianceMappingList));
					} catch (CCEComplianceMappingException cme) {
						throw new SAXException(cme);
					}
				}
			}
			/**The 1:M mapping have been established. We can clear the m_complianceMappingList
			 * and proceed to the next <entry> ...</entry> element of the CCE compliance mapping XML file.
			 *
			 */
			m_complianceMappingList.clear();
		} else if (qName.equals(SCAP_CORE_MAPPING)) {
			// The buffer holds the control text, for example "AC-2" from
			// <scap-core:mapping>AC-2</scap-core:mapping>.
			String data = m_buffer.toString();
			/**
			 * The NIST.SP.800-53 compliance mapping for the particular CCE item
			 * has been collected. Add it to the list of mappings of the current entry.
			 */
			NIST80053ControlEntry currentMappingEntry = new NIST80053ControlEntry(m_controlPublished, data);
			m_complianceMappingList.add(currentMappingEntry);
		}
	}

	private void logDebug(String content) {
		LoggerConstants.DEFAULT_LOGGER.debug("[CCEComplianceMappingParser] {}", content);
	}

}
