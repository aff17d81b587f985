package com.belbeno.nexpose.plugin;

import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Singleton that turns a vulnerability's CVSS score and the rules in conf/pci.xml into a PCI
 * level, a reported CVSS score and note text.
 */
public class PCISpecialNote {
	private boolean m_pciAutomaticFailuresEnabled;
	private boolean m_ignoreDOSVulns;
	private double m_pciAutomaticFailureCVSSOverrideScore;
	
	private static final String PCI_CONF_FILENAME = "pci.xml";
	private static PCISpecialNote ms_uniqueInstance = null;
	private static File ms_pciConfigurationFile = null;

	private Map<String, String> m_specialNote, m_vulnIDToSpecialNote, m_tagToSpecialNote, m_regexToSpecialNote;

	/**
	 * Returns the instance of this class. setPluginDir(File pluginDir) must have been
	 * called before the first call to this method so the configuration file is known.
	 * @return ms_uniqueInstance
	 */
	public synchronized static PCISpecialNote getInstance() {
		// The configuration is read only here, on first use. Calling setPluginDir later, or
		// editing the file, has no effect on the existing instance.
		if (ms_uniqueInstance == null) {
			// If this line throws a NPE, then the setPluginDir(File pluginDir) was never called.
			ms_uniqueInstance = new PCISpecialNote();
		}

		return ms_uniqueInstance;
	}
	
	/**
	 * Sets the plugin directory whose "conf/" subdirectory holds the PCI configuration file.
	 * NOTE: **MUST** be called before any instance of this class is instantiated!
	 * @param pluginDir the plugin directory
	 */
	public static void setPluginDir(File pluginDir){
		// This only builds the path. Existence, type and readability are checked when the
		// configuration is loaded.
		ms_pciConfigurationFile = new File(new File(pluginDir, "conf"), PCI_CONF_FILENAME);
	}
	
	/** 
	 * Retrieves the PCI Special Notes for the vulnerability.
	 * 
	 * @param vuln The vulnerability to perform PCI Special Note checks upon
	 * @return PCISpecialNoteResult, which is an object that stores the appropriate information necessary for producing/updating the PCISeverity and corresponding PCICVSSScore in the database
	 */
	public PCISpecialNoteResult getPCIRulesAdjustedScore(Vulnerability vuln) {
		// Any of the three rule lookups below can set this. Notes from every matching rule are
		// concatenated in HashMap iteration order, not in file order.
		boolean matchFound = false;
		String vulnID = vuln.getID().getID();
		StringBuffer pciNote = new StringBuffer();
		
		// An open service is reported as level 1.
		if ("generic-service-open".equals(vulnID)) {
			return new PCISpecialNoteResult(1, vuln.getCVSSScore(), "");	
		}
		
		// A disclosed service version is reported as level 2.
		if ("generic-service-version-disclosure".equals(vulnID)) {
			return new PCISpecialNoteResult(2, vuln.getCVSSScore(), "");
		}
		
		// User elects to ignore Denial of Service only vulns, so we'll set compliance as true (level 2), regardless of severity
		if(m_ignoreDOSVulns && Vulnerability.isDenialOfServiceOnly(vuln.getCVSSMatrix())){
			// This is the only path that also writes the severity back onto the vuln itself.
			vuln.setPCISeverity(2);
			
			// If we have a "dos" note in our XML configuration, produce it in the PCI Note.
			if(m_specialNote.containsKey("dos")){
				return new PCISpecialNoteResult(2, vuln.getCVSSScore(), m_specialNote.get("dos"));
			} else {
				return new PCISpecialNoteResult(2, vuln.getCVSSScore(), "Denial-of-Service-only vulnerability marked as compliant. ");
			}
		}
		
		if(m_pciAutomaticFailuresEnabled){
			/**
			 * If the PCI special note is found, then it affects PCI and the host should automatically fail scanning.
			 */
			for (String vulnIDTmp : m_vulnIDToSpecialNote.keySet()) {
				// A rule whose note type has no matching <note> entry still counts as a match. It
				// just adds no text.
				if (vulnID.equals(vulnIDTmp)) {
					matchFound = true;
					if (m_specialNote.containsKey(m_vulnIDToSpecialNote.get(vulnIDTmp))) {
						pciNote.append(m_specialNote.get(m_vulnIDToSpecialNote.get(vulnIDTmp)));
					}
				}
			}

			for (String tag : m_tagToSpecialNote.keySet()) {
				if (vuln.hasTag(tag)) {
					matchFound = true;
					if (m_specialNote.containsKey(m_tagToSpecialNote.get(tag))) {
						pciNote.append(m_specialNote.get(m_tagToSpecialNote.get(tag)));
					}
				}
			}

			for (String regex : m_regexToSpecialNote.keySet()) {
				// String.matches needs the pattern to match the whole vuln ID, not a substring.
				if (vulnID.matches(regex)) {
					matchFound = true;
					if (m_specialNote.containsKey(m_regexToSpecialNote.get(regex))) {
						pciNote.append(m_specialNote.get(m_regexToSpecialNote.get(regex)));
					}
				}
			}
			
			// If we found a match somewhere and the vuln has a score < 4
			// Then report it as level 3 with the configured override score
			if (matchFound == true && vuln.getCVSSScore() < 4.00) {
				
				// The note map also supplies the fixed types "dos", "pciASVScoreDeviation" and
				// "nvdDeviation". The NVD part is added only inside the deviation note, and only
				// for vulns with a CVE id. Example: "(" + nvdDeviation note + "3.5) ".
				if (m_specialNote.containsKey("pciASVScoreDeviation")) {
					pciNote.append(m_specialNote.get("pciASVScoreDeviation"));
	
					if (vuln.getAlternateIds("CVE").hasNext() && m_specialNote.containsKey("nvdDeviation")) {
						pciNote.append("(");
						pciNote.append(m_specialNote.get("nvdDeviation"));
						pciNote.append(String.valueOf(vuln.getCVSSScore()));
						pciNote.append(") ");
					}
				}

				// The result carries the configured override score (4.0 unless set), not the
				// vuln's own score.
				return new PCISpecialNoteResult(3, m_pciAutomaticFailureCVSSOverrideScore, pciNote.toString());
			}
		}
		
		/**
		 * All vulns with a CVSS score are measured by their CVSS score.
		 */
		if (vuln.getCVSSMatrix() == null) {
			LoggerFactory.getLogger(getClass())
				.debug("The CVSS vector for {} must not be null", vuln.getID());
			// A vuln without a CVSS vector gets level 0 and score 0, even if rules matched.
			return new PCISpecialNoteResult(0, 0, "");
		}

		// Matched vulns scoring 4.0 or more also reach this point. They keep their own score and
		// band, plus any collected note text.
		double cvssScore = vuln.getCVSSScore();
		
		// Bands are: below 2.0 is level 1, below 4.0 is level 2, below 6.0 is level 3, below 7.0
		// is level 4, otherwise level 5. For example, 3.99 gives level 2 and 6.5 gives level 4.
		if (cvssScore < 2.00) {
			return new PCISpecialNoteResult(1, cvssScore, pciNote.toString());
		} else if (cvssScore < 4.00) {
			return new PCISpecialNoteResult(2, cvssScore, pciNote.toString());
		} else if (cvssScore < 6.00) {
			return new PCISpecialNoteResult(3, cvssScore, pciNote.toString());
		} else if (cvssScore < 7.00) {
			return new PCISpecialNoteResult(4, cvssScore, pciNote.toString());
		} else {
			return new PCISpecialNoteResult(5, cvssScore, pciNote.toString());
		}
	}
	
	/**
	 * Returns true/false whether or not the user has enabled PCI Automatic Failures
	 * @return true/false whether or not the user has enabled PCI Automatic Failures
	 */
	public boolean isPCIAutomaticFailuresEnabled(){
		return m_pciAutomaticFailuresEnabled;
	}

	/**
	 * Returns true/false whether or not the user has enabled DOS Vulns to be Ignored by the PCI module
	 * @return Whether or not to ignore DOS Vulns
	 */
	public boolean isIgnoreDOSVulnsEnabled(){
		return m_ignoreDOSVulns;
	}
	
	/**
	 * Initialize and configure PCISpecialNote for producing PCI notes and determining whether automatic failures should occur
	 * THIS METHOD **MUST** BE CALLED AFTER ms_pciConfigurationFile contains a valid File object!
     */
	private PCISpecialNote() {
		/**
		 * - Load the pci.xml.
		 * - Create HashMaps that map vulnid -> pcinote, tag -> pcinote and regex -> pcinote.
		 * - ONLY IF automatic failures are enabled or dos-vuln omissions are enabled
		 */
		try {
			// A failed load is only logged at debug level, and the instance is still created. Both
			// options then stay false, so only the service levels and plain CVSS bands apply.
			loadPCIConfig();
		} catch (SAXException e) {
			LoggerFactory.getLogger(getClass())
			 .debug("There was an error loading the pci.xml configuration: {}" , e.getMessage());
		} catch (IOException e) {
			LoggerFactory.getLogger(getClass())
				.debug("There was an error loading the pci.xml configuration: {}" , e.getMessage());
		} catch (ParserConfigurationException e) {
			LoggerFactory.getLogger(getClass())
				.debug("There was an error loading the pci.xml configuration: {}" , e.getMessage());
		}
	}
	
	/**
	 * Maps each attribute value to the text of the first child, for every element with this tag
	 * anywhere in the document. A repeated attribute value replaces the earlier entry.
	 */
	private Map<String, String> getTagAttributeToValueMap(Document doc, String tagName, String attributeName) {
		Map<String, String> elementMap = new HashMap<String, String>();
		NodeList nodes = doc.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			Element currentElement = (Element) nodes.item(i);
			String attributeValue = currentElement.getAttribute(attributeName);
			String elementValue = currentElement.getFirstChild() == null ? "" : currentElement.getFirstChild().getNodeValue();
			elementMap.put(attributeValue, elementValue);
		}
		
		return elementMap;
	}
	
	private void loadPCIConfig() throws SAXException, IOException, ParserConfigurationException {
		// The maps are created before any check, so every early return or exception leaves them
		// empty rather than null.
		m_specialNote = new HashMap<String, String>();
		m_vulnIDToSpecialNote = new HashMap<String, String>();
		m_tagToSpecialNote = new HashMap<String, String>();
		m_regexToSpecialNote = new HashMap<String, String>();
		// A missing, unreadable or directory path turns both options off instead of throwing.
		if (!ms_pciConfigurationFile.exists() || ms_pciConfigurationFile.isDirectory() || !ms_pciConfigurationFile.canRead()) {
			disablePCISpecialNotesOnError("PCI configuration file could not be loaded: " +ms_pciConfigurationFile);
			return;
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();  
		 // External DTD loading, validation and external entities are turned off, so parsing reads
		 // only this file.
		 factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setFeature("http://xml.org/sax/features/validation", false);
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder builder = factory.newDocumentBuilder();

		Document doc = builder.parse(ms_pciConfigurationFile);
		Element rootNode = doc.getDocumentElement();
		if (null == rootNode){
			disablePCISpecialNotesOnError("root node in PCI config is null");
			return;
		}
		
		String rootName = rootNode.getTagName();
		if (rootName == null || !rootName.equals("pci-config")) {
			disablePCISpecialNotesOnError("root name in pci config is incorrect");
			return;
		}
		
		// Get the configuration options of automatic failures and DOS vulnerabilities.
		m_pciAutomaticFailuresEnabled = rootNode.getAttribute("pci-automatic-failures-enabled").equals("1") ? true : false;
		// Only the exact value "1" turns an option on. Any other value, or a missing attribute,
		// leaves it off.
		m_ignoreDOSVulns = rootNode.getAttribute("ignore-dos-vulns").equals("1") ? true : false;
		
		// Automatic Failure Score Override
		String cvss = rootNode.getAttribute("pci-automatic-failure-cvss-override-score");
		// An empty attribute, a non-numeric value or the value "NaN" falls back to 4.0.
		try {
			if(!cvss.isEmpty() && !Double.isNaN(Double.valueOf(cvss))){
				m_pciAutomaticFailureCVSSOverrideScore = Double.valueOf(cvss);
			} else {
				m_pciAutomaticFailureCVSSOverrideScore = 4.0;
			}
		} catch (NumberFormatException e) {
			LoggerConstants.DEFAULT_LOGGER.warn("Invalid PCI automatic failure CVSS override score: " + cvss);
			m_pciAutomaticFailureCVSSOverrideScore = 4.0;
		}
		
		// The rule and note maps are filled only when at least one option is on. Otherwise they
		// stay empty.
		if(m_pciAutomaticFailuresEnabled || m_ignoreDOSVulns){
			m_specialNote.putAll(getTagAttributeToValueMap(doc, "note", "type"));
			m_vulnIDToSpecialNote.putAll(getTagAttributeToValueMap(doc, "vuln", "id"));
			m_tagToSpecialNote.putAll(getTagAttributeToValueMap(doc, "tag", "name"));
			m_regexToSpecialNote.putAll(getTagAttributeToValueMap(doc, "regex", "query"));
		}
	}
		
	/**
	 * The rule maps are left as they are. With both flags off, they are never consulted.
	 */
	private void disablePCISpecialNotesOnError(final String reason) {
		LoggerConstants.DEFAULT_LOGGER.warn(reason);
		m_pciAutomaticFailuresEnabled = false;
		m_ignoreDOSVulns = false;
		m_pciAutomaticFailureCVSSOverrideScore = 4.0;
	}
}
