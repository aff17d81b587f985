package com.belbeno.nexpose.scap.cce.parser;

import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.assessment.policy.scap.cce.NIST80053ControlEntry;
import com.belbeno.nexpose.scap.cce.CCEComplianceMappingException;
import com.belbeno.nexpose.scap.cce.CCEComplianceMappingVersion;
import com.belbeno.nexpose.scap.cce.repo.CCERepository;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The handler class used for parsing the CCE-to-compliance mapping XML file
 *
 */
public class CCEComplianceMappingHandler {

	/**
	 * The parser calls back into this handler, first with the file version, then once per matched
	 * item.
	 */
	private CCEComplianceMappingParser m_complianceMappingParser;
	protected CCERepository m_cceRepo;

	/**
	 * Creates an instance of the <code>CCEComplianceMappingHandler</code> class.
	 *
	 * @param cceComplianceMappingParser
	 * 		The parser used to parse the CCE-to-compliance mapping XML file
	 * @param cceRepo
	 * 		The CCE repository
	 */
	public CCEComplianceMappingHandler(CCEComplianceMappingParser cceComplianceMappingParser, CCERepository cceRepo) {
		m_complianceMappingParser = Objects.requireNonNull(cceComplianceMappingParser,
					"The CCE compliance mapping parser cannot be null");
		m_cceRepo = Objects.requireNonNull(cceRepo, "The CCE repository parameter cannot be null");
	}

	/**
	 * Take action when the current CCE compliance mapping XML file (the one currently being
	 * processed) is obtained.
	 *
	 * @param cceComplianceMappingVersion
	 *		The new CCE compliance mapping XML file that was obtained.
	 *
	 * @return <code>true</code> if processing should continue, <code>false</code> if processing should
	 * stop
	 *
	 * @throws CCEComplianceMappingException
	 */
	public boolean handleCCEComplianceMap(CCEComplianceMappingVersion cceComplianceMappingVersion) throws CCEComplianceMappingException {
		// Stays false when the stored mapping is the same or newer. The parser then stops before
		// any entry is processed.
		boolean result = false;

		CCEComplianceMappingVersion latestCCEComplianceMappingVersion = m_cceRepo.getLatestCCEComplianceMappingVersion();

		//Only update based on the most recent mapping between the CCE dictionary and the NIST.SP.800-53 mapping XML.
		if (latestCCEComplianceMappingVersion == null) {
			// with no known mapping, we can only create
			result = m_cceRepo.createCCEComplianceMap(cceComplianceMappingVersion);
		} else if (cceComplianceMappingVersion.compareTo(latestCCEComplianceMappingVersion) > 0) {
			// with a known mapping, we can only update if the new one is "newer"
			result = m_cceRepo.updateCCEComplianceMap(cceComplianceMappingVersion);
		}

		return result;
	}

	/**
	 * Replaces the stored compliance mapping of a CCE item with the given
	 * NIST.SP.800-53 controls.
	 *
	 * @param cceItemID
	 * 		The CCE item ID retrieved
	 * @param cceComplianceMappingList
	 * 		The list of mapped NIST.SP.800-53 controls associated to the CCE item
	 *
	 * @throws CCEComplianceMappingException
	 */
	public void handleCCEItemToComplianceMapping(CCEItemID cceItemID, List<NIST80053ControlEntry> cceComplianceMappingList) throws CCEComplianceMappingException {
		// Removing first makes this a replacement, so an empty list leaves the item with no
		// compliance mapping at all.
		m_cceRepo.removeCCEItemComplianceMapping(cceItemID);
		// Each control becomes its own mapping row for the item, in list order.
		for (NIST80053ControlEntry item : cceComplianceMappingList) {
			m_cceRepo.createCCEItemComplianceMapping(cceItemID, item);
		}
	}

	/**
	 * Imports compliance map into the repository.
	 *
	 * @param cceIDRepositoryMap
	 *		The mapping between <code>CCEID</code> to <code>CCEItemID</code>.
	 *
	 * @throws CCEComplianceMappingException
	 */
	public void importComplianceMap(Map<String, Set<CCEItemID>> cceIDRepositoryMap)	throws CCEComplianceMappingException {
		// This handler passes itself so the parser can report the version and each entry back to
		// it.
		m_complianceMappingParser.parseComplianceMapping(this, cceIDRepositoryMap);
	}
}
