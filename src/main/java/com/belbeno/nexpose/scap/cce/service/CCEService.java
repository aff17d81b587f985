/*
 * Serves Common Configuration Enumeration items from a repository and rebuilds them from XML files
 * in the policy directory. Each data method first checks whether the current silo is licensed for
 * policy engine V2; getCCEItemMap does this through getCCEItems. When it is not licensed, the
 * method returns null, false, an empty collection or nothing instead. The two refresh methods each
 * build a parser over one XML file and pass it, with the shared repository, to an importer or
 * handler. The compliance mapping refresh also passes a map of all stored identifiers grouped by
 * ID string. All three setters must be called before any other method, because the fields stay
 * null until then.
 */
package com.belbeno.nexpose.scap.cce.service;

import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.cce.CCEParameter;
import com.belbeno.assessment.policy.scap.cce.CCEReference;
import com.belbeno.assessment.policy.scap.cce.CCETechnicalMechanism;
import com.belbeno.assessment.policy.scap.cce.NIST80053ControlEntry;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.scap.cce.CCEComplianceMappingException;
import com.belbeno.nexpose.scap.cce.CCEDictionary;
import com.belbeno.nexpose.scap.cce.importer.CCEDictionaryImportException;
import com.belbeno.nexpose.scap.cce.importer.CCEDictionaryImporter;
import com.belbeno.nexpose.scap.cce.parser.CCEComplianceMappingHandler;
import com.belbeno.nexpose.scap.cce.parser.CCEComplianceMappingParser;
import com.belbeno.nexpose.scap.cce.parser.CCEDictionaryParser;
import com.belbeno.nexpose.scap.cce.repo.CCERepository;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of a service for accessing Common Configuration Enumeration items
 *
 */
@Service
public class CCEService
{
    /**
     * Backs every lookup and write, and is handed to the dictionary importer and the compliance
     * mapping handler during refreshes.
     */
    private CCERepository m_cceRepository;
    /**
     * Supplies the silo ID used in every license check.
     */
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Directory that holds cce-dictionary.xml and cce-compliance-mapping.xml, which the refresh
     * methods read.
     */
    private File m_policyDir;

    /**
     * Rejecting null here makes a wiring mistake fail at setup with a NullPointerException, not at
     * the first service call; the other two setters do the same.
     */
    public void setCceRepository(CCERepository cceRepository)
    {
        m_cceRepository = Objects.requireNonNull(cceRepository, "The cceRepository parameter cannot be null");
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The siloIDProvider parameter cannot be null");
    }

    public void setPolicyDirectory(File policyDir)
    {
        m_policyDir = Objects.requireNonNull(policyDir, "The policy directory parameter cannot be null");
    }

    /**
     * Groups the stored identifiers by their getID() string, because several CCEItemID values can
     * share one ID string. For example, two identifiers whose getID() both return the same string
     * end up together in one set under that key. When the silo is unlicensed, getCCEItems returns
     * an empty set, so the map is empty.
     */
    public Map<String, Set<CCEItem.CCEItemID>> getCCEItemMap() throws CCEServiceException
    {
        Map<String, Set<CCEItem.CCEItemID>> cceItemMap = new HashMap<>();

        Set<CCEItem.CCEItemID> cceItemIdentifiers = getCCEItems();

        for (CCEItem.CCEItemID cceItemID : cceItemIdentifiers)
        {
            // Creates each key's set on first sight; later identifiers with the same ID string are
            // added to that set.
            Set<CCEItem.CCEItemID> itemIDs = cceItemMap.get(cceItemID.getID());
            if (itemIDs == null)
            {
                itemIDs = new HashSet<>();
                cceItemMap.put(cceItemID.getID(), itemIDs);
            }
            itemIDs.add(cceItemID);
        }

        return cceItemMap;
    }

    /**
     * Limited to callers with the global all privilege. It returns without doing anything for an
     * unlicensed silo.
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @Transactional(rollbackFor = CCEServiceException.class)
    public void refreshCCEDictionary() throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return;
        }

        File cceDictionaryXMLFile = new File(m_policyDir, "cce-dictionary.xml");
        CCEDictionaryParser cceDictionaryParser = new CCEDictionaryParser(cceDictionaryXMLFile);
        CCEDictionaryImporter cceDictionaryImporter = new CCEDictionaryImporter(cceDictionaryParser, m_cceRepository);
        try
        {
            // importDictionary reports whether anything was imported, and the repository is
            // re-indexed only after a real import.
            boolean importSuccessful = cceDictionaryImporter.importDictionary();
            if (importSuccessful)
            {
                m_cceRepository.indexCCEItems();
            }
            else
            {
                LoggerConstants.DEFAULT_LOGGER.info("The cce dictionary is already up to date.");
            }
        }
        catch (CCEDictionaryImportException importException)
        {
            // Wrapping the import failure in CCEServiceException lets it match rollbackFor, so the
            // transaction rolls back.
            throw new CCEServiceException(importException);
        }
    }

    /**
     * Returns null for an unlicensed silo, so callers must handle a null dictionary.
     */
    public CCEDictionary getCCEDictionary() throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return null;
        }

        return m_cceRepository.getLatestCCEDictionary();
    }

    /**
     * Inserts the item and then each parameter, technical mechanism and reference, but only those
     * not already stored under this item's ID. Calling it again with the same item therefore adds
     * only the missing children. It stops at the first create that reports failure and returns
     * false. NIST 800-53 control entries are not written by this method.
     */
    @Transactional(rollbackFor = CCEServiceException.class)
    public boolean createCCEItem(final CCEItem cceItem) throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return false;
        }

        CCEItem.CCEItemID cceItemID = cceItem.getCCEItemID();
        CCEItem existingCCEItem = m_cceRepository.getCCEItem(cceItemID);
        // If the item already exists, its own insert is skipped, but its children are still
        // checked and merged.
        if (existingCCEItem == null)
        {
            if (!m_cceRepository.createCCEItem(cceItem))
            {
                return false;
            }
        }

        for (CCEParameter cceParameter : cceItem.getParameters())
        {
            // Each child is looked up by the parent item ID together with its own ID. The
            // mechanism and reference loops below follow the same pattern.
            CCEParameter existingParameter = m_cceRepository.getCCEItemParameter(cceItemID, cceParameter.getID());
            if (existingParameter == null)
            {
                if (!m_cceRepository.createCCEItemParameter(cceItemID, cceParameter))
                {
                    return false;
                }
            }
        }

        for (CCETechnicalMechanism cceTechnicalMechanism : cceItem.getTechnicalMechanisms())
        {
            CCETechnicalMechanism existingTechnicalMechanism =
                    m_cceRepository.getCCEItemTechnicalMechanism(cceItemID, cceTechnicalMechanism.getID());
            if (existingTechnicalMechanism == null)
            {
                if (!m_cceRepository.createCCEItemTechnicalMechanism(cceItemID, cceTechnicalMechanism))
                {
                    return false;
                }
            }
        }

        for (CCEReference cceReference : cceItem.getReferences())
        {
            CCEReference existingReference = m_cceRepository.getCCEItemReference(cceItemID, cceReference.getID());
            if (existingReference == null)
            {
                if (!m_cceRepository.createCCEItemReference(cceItemID, cceReference))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Delegates directly to the repository; returns false for an unlicensed silo.
     */
    @Transactional(rollbackFor = CCEServiceException.class)
    public boolean updateCCEItem(final CCEItem cceItem) throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return false;
        }

        return m_cceRepository.updateCCEItem(cceItem);
    }

    /**
     * Loads the base item, then attaches its parameters, technical mechanisms, references and NIST
     * 800-53 control entries through four more repository queries. Returns null when the silo is
     * unlicensed or the repository has no item for the ID.
     */
    public CCEItem getCCEItem(final CCEItem.CCEItemID cceItemID) throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return null;
        }

        CCEItem cceItem = m_cceRepository.getCCEItem(cceItemID);
        if (cceItem != null)
        {
            for (CCEParameter cceParameter : m_cceRepository.getCCEItemParameters(cceItemID))
            {
                cceItem.addParameter(cceParameter);
            }

            for (CCETechnicalMechanism cceTechnicalMechanism : m_cceRepository.getCCEItemTechnicalMechanisms(cceItemID))
            {
                cceItem.addTechnicalMechanism(cceTechnicalMechanism);
            }

            for (CCEReference cceReference : m_cceRepository.getCCEItemReferences(cceItemID))
            {
                cceItem.addReference(cceReference);
            }

            for (NIST80053ControlEntry controlEntry : m_cceRepository.getCCEItemComplianceMapping(cceItemID))
            {
                cceItem.addNIST80053ControlEntry(controlEntry);
            }
        }

        return cceItem;
    }

    /**
     * Retrieves all CCE Items that are referenced by the rule. If there are any error referencing any of the
     * corresponding CCE Items then a {@link CCEServiceException} is thrown.
     *
     * @param policyRule the rule to retrieve the CCE Items for
     * @return the CCE Items the rule references, or an empty collection if there are no CCE Items
     */
    public Collection<CCEItem> getCCEItems(PolicyRule policyRule) throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return Collections.emptyList();
        }

        // Each identifier is resolved through getCCEItem. That repeats the license check and costs
        // five repository queries per item. An identifier for which getCCEItem returns null adds a
        // null entry to the result.
        Collection<CCEItem.CCEItemID> cceIDs = m_cceRepository.getCCEItemIdentifiers(policyRule);
        // The assert runs only when the JVM has assertions enabled.
        assert cceIDs != null;

        Collection<CCEItem> cceItems = new ArrayList<>();
        for (CCEItem.CCEItemID cceID : cceIDs)
        {
            cceItems.add(getCCEItem(cceID));
        }

        return cceItems;
    }

    /**
     * This identifier set is what getCCEItemMap groups.
     */
    public Set<CCEItem.CCEItemID> getCCEItems() throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return Collections.emptySet();
        }

        return m_cceRepository.getCCEIdentifiers();
    }

    /**
     * The full-text search is done entirely by the repository.
     */
    public List<CCEItem> getCCEItems(FTSearchCriteria searchCriteria) throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return Collections.emptyList();
        }

        return m_cceRepository.getCCEItems(searchCriteria);
    }


    /**
     * Limited to callers with the global all privilege. The handler receives every currently
     * stored identifier grouped by ID string, so items imported by an earlier dictionary refresh
     * are included.
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @Transactional(rollbackFor = CCEServiceException.class)
    public void refreshCCEComplianceMapping() throws CCEServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
        {
            return;
        }

        File cceComplianceMappingXMLFile = new File(m_policyDir, "cce-compliance-mapping.xml");
        CCEComplianceMappingParser complianceMappingParser = new CCEComplianceMappingParser(cceComplianceMappingXMLFile);
        CCEComplianceMappingHandler complianceMappingHandler = new CCEComplianceMappingHandler(complianceMappingParser, m_cceRepository);

        try
        {
            // A CCEServiceException from getCCEItemMap is not caught here and propagates
            // unchanged.
            Map<String, Set<CCEItem.CCEItemID>> cceItemMap = getCCEItemMap();
            complianceMappingHandler.importComplianceMap(cceItemMap);
        }
        catch (CCEComplianceMappingException complianceMappingException)
        {
            throw new CCEServiceException(complianceMappingException);
        }

    }
}
