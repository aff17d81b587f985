package com.belbeno.nexpose.scap.cce.importer;

import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.assessment.policy.scap.cce.CCEParameter;
import com.belbeno.assessment.policy.scap.cce.CCEReference;
import com.belbeno.assessment.policy.scap.cce.CCETechnicalMechanism;
import com.belbeno.nexpose.scap.cce.CCEDictionary;
import com.belbeno.nexpose.scap.cce.CCEDictionaryException;
import com.belbeno.nexpose.scap.cce.parser.CCEDictionaryParseException;
import com.belbeno.nexpose.scap.cce.parser.CCEDictionaryParser;
import com.belbeno.nexpose.scap.cce.repo.CCERepository;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Imports a parsed CCE dictionary and its items into the CCE repository.
 *
 */
public class CCEDictionaryImporter {
	protected final CCEDictionaryParser m_cceParser;
	protected final CCERepository m_cceRepo;
	/**
	 * Cache of stored items keyed by ID. It stays null until the first item arrives, is then
	 * loaded once from the repository, and afterwards only grows on successful creates.
	 */
	private Map<CCEItemID, CCEItem> m_cceItems = null;

	/**
	 * Creates an instance of the <code>CCEDictionaryImporter</code> class.
	 *
	 * @param cceDictionaryParser
	 * 		The parser used to read the CCE dictionary
	 * @param cceRepo
	 * 		The CCE repository
	 */
	public CCEDictionaryImporter(CCEDictionaryParser cceDictionaryParser, CCERepository cceRepo) {
		m_cceParser = Objects.requireNonNull(cceDictionaryParser,
				"The cceDictionaryParser parameter cannot be null");
		m_cceRepo = Objects.requireNonNull(cceRepo, "The cceRepo parameter cannot be null");
	}

	/**
	 * Returns true when the whole file was read, and false when parsing stopped early because the
	 * dictionary was not stored. Parser failures are rethrown wrapped.
	 */
	public boolean importDictionary() throws CCEDictionaryImportException {
		try {
			return m_cceParser.parseDictionary(this);
		} catch (CCEDictionaryParseException e) {
			throw new CCEDictionaryImportException(e);
		}
	}

	/**
	 * Take action when the new dictionary (the one currently being processed)
	 * is obtained.
	 *
	 * @param cceDictionary
	 * 		The new dictionary the was obtained
	 *
	 * @return true if processing should continue, false if processing should
	 * stop
	 */
	public boolean handleCCEDictionary(CCEDictionary cceDictionary) throws CCEDictionaryException {
		// Stays false when a dictionary is already stored and the new one is not newer, which
		// makes the parser stop before any item is imported.
		boolean result = false;

		CCEDictionary latestCCEDictionary = m_cceRepo.getLatestCCEDictionary();
		if (latestCCEDictionary == null) {
			// with no known dictionary, we can only create
			result = m_cceRepo.createCCEDictionary(cceDictionary);
		} else if (cceDictionary.compareTo(latestCCEDictionary) > 0) {
			// with a known dictionary, we can only update if the new one is "newer"
			result = m_cceRepo.updateCCEDictionary(cceDictionary);
		}

		return result;
	}

	/**
	 * Take action when a CCE item is obtained. By default, this imports the
	 * item into the repository.
	 *
	 * @param cceItem
	 * 		The CCE item retrieved
	 */
	public void handleCCEItem(CCEItem cceItem) throws CCEDictionaryException {
		importCCEItem(cceItem);
	}

	/**
	 * Creates the item or updates it in place, then rewrites all of its parameters, technical
	 * mechanisms and references from the given item.
	 */
	protected void importCCEItem(CCEItem item) throws CCEDictionaryException {
		if (m_cceItems == null) {
			// first time here, lets load that data
			m_cceItems = m_cceRepo.getCCEItems();
		}

		CCEItemID cceItemID = item.getCCEItemID();
		CCEItem storedCCEItem = m_cceItems.get(cceItemID);
		if (storedCCEItem == null) {
			if (m_cceRepo.createCCEItem(item)) {
				// The cache is updated only after a successful create, so a later item with the
				// same ID is again treated as new.
				m_cceItems.put(cceItemID, item);
			}
		} else {
			m_cceRepo.updateCCEItem(item);
			// Existing children are removed so the loops below rebuild them rather than adding
			// duplicates next to the old rows.
			m_cceRepo.removeCCEItemParameters(cceItemID);
			m_cceRepo.removeCCEItemTechnicalMechanisms(cceItemID);
			m_cceRepo.removeCCEItemReferences(cceItemID);
		}

		for (CCEParameter parameter : item.getParameters()) {
			m_cceRepo.createCCEItemParameter(cceItemID, parameter);
		}

		for (CCETechnicalMechanism technicalMechanism : item.getTechnicalMechanisms()) {
			m_cceRepo.createCCEItemTechnicalMechanism(cceItemID, technicalMechanism);
		}

		for (CCEReference reference : item.getReferences()) {
			m_cceRepo.createCCEItemReference(cceItemID, reference);
		}
	}
}
