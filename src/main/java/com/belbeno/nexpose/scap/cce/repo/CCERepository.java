package com.belbeno.nexpose.scap.cce.repo;

import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.assessment.policy.scap.cce.CCEParameter;
import com.belbeno.assessment.policy.scap.cce.CCEReference;
import com.belbeno.assessment.policy.scap.cce.CCEReferenceValue;
import com.belbeno.assessment.policy.scap.cce.CCETechnicalMechanism;
import com.belbeno.assessment.policy.scap.cce.NIST80053ControlEntry;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.policy.PolicyParameterBuilder;
import com.belbeno.nexpose.scap.cce.CCEComplianceMappingVersion;
import com.belbeno.nexpose.scap.cce.CCEDictionary;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;

/**
 * Stores the CCE dictionary, its items with their parameters, technical mechanisms and references,
 * and the mapping of the items to NIST SP 800-53 controls. An item is keyed by cce_id and platform;
 * an item row has the columns cce_id, platform, cce_date, description and deprecated; a dictionary
 * or compliance mapping row publication_date, version and last_modified.
 */
public class CCERepository extends DatabaseRepository<CCERepository>
{
    private static final RowMapper<CCEItem> ITEM_MAPPER = (rs, rowNum) -> {
        CCEItem item = new CCEItem(rs.getString("cce_id"), rs.getString("platform"), rs.getTimestamp("cce_date"));
        item.setDescription(rs.getString("description"));
        item.setDeprecated(rs.getBoolean("deprecated"));
        return item;
    };

    private static final RowMapper<CCEItemID> ITEM_ID_MAPPER = (rs, rowNum) -> new CCEItemID(rs.getString("cce_id"), rs.getString("platform"));

    @Override
    protected CCERepository self()
    {
        return this;
    }

    // Dictionary

    /**
     * @return the dictionary most recently stored, or null if there is none
     */
    public CCEDictionary getLatestCCEDictionary()
    {
        return m_queryExecutor.query(getSQL("q_getLatestCCEDictionary"), Parameters.noParams(),
            rs -> rs.next() ? new CCEDictionary(rs.getTimestamp("publication_date"), rs.getString("version"), rs.getTimestamp("last_modified")) : null);
    }

    public boolean createCCEDictionary(CCEDictionary dictionary)
    {
        return m_queryExecutor.update(getSQL("q_createCCEDictionary"), toParameters(dictionary.getDate(), dictionary.getVersion(), dictionary.getLastModified())) > 0;
    }

    /**
     * Replaces the stored dictionary with the given one.
     */
    public boolean updateCCEDictionary(CCEDictionary dictionary)
    {
        return m_queryExecutor.update(getSQL("q_updateCCEDictionary"), toParameters(dictionary.getDate(), dictionary.getVersion(), dictionary.getLastModified())) > 0;
    }

    // Compliance mapping

    /**
     * @return the compliance mapping most recently stored, or null if there is none
     */
    public CCEComplianceMappingVersion getLatestCCEComplianceMappingVersion()
    {
        return m_queryExecutor.query(getSQL("q_getLatestCCEComplianceMapping"), Parameters.noParams(),
            rs -> rs.next() ? new CCEComplianceMappingVersion(rs.getTimestamp("publication_date"), rs.getString("version"), rs.getTimestamp("last_modified")) : null);
    }

    public boolean createCCEComplianceMap(CCEComplianceMappingVersion version)
    {
        return m_queryExecutor.update(getSQL("q_createCCEComplianceMapping"), toParameters(version.getPublicationDate(), version.getVersion(), version.getLastModified())) > 0;
    }

    /**
     * Replaces the stored compliance mapping version with the given one.
     */
    public boolean updateCCEComplianceMap(CCEComplianceMappingVersion version)
    {
        return m_queryExecutor.update(getSQL("q_updateCCEComplianceMapping"), toParameters(version.getPublicationDate(), version.getVersion(), version.getLastModified())) > 0;
    }

    public void createCCEItemComplianceMapping(CCEItemID itemID, NIST80053ControlEntry entry)
    {
        m_queryExecutor.update(getSQL("q_createCCEItemComplianceMapping"), toParameters(itemID)
            .set("published", entry.getPublished(), Types.TIMESTAMP).set("control", entry.getControl()));
    }

    public void removeCCEItemComplianceMapping(CCEItemID itemID)
    {
        m_queryExecutor.update(getSQL("q_removeCCEItemComplianceMapping"), toParameters(itemID));
    }

    /**
     * @return the controls that the item maps to
     */
    public List<NIST80053ControlEntry> getCCEItemComplianceMapping(CCEItemID itemID)
    {
        return m_queryExecutor.query(getSQL("q_getCCEItemComplianceMapping"), toParameters(itemID),
            (rs, rowNum) -> new NIST80053ControlEntry(rs.getTimestamp("published"), rs.getString("control")));
    }

    // Items

    /**
     * @return the item without its parameters, mechanisms and references, or null if there is none
     */
    public CCEItem getCCEItem(CCEItemID itemID)
    {
        List<CCEItem> items = m_queryExecutor.query(getSQL("q_getCCEItem"), toParameters(itemID), ITEM_MAPPER);
        return items.isEmpty() ? null : items.get(0);
    }

    /**
     * @return every item, by its ID, without its parameters, mechanisms and references
     */
    public Map<CCEItemID, CCEItem> getCCEItems()
    {
        Map<CCEItemID, CCEItem> items = new LinkedHashMap<>();
        for (CCEItem item : m_queryExecutor.query(getSQL("q_getCCEItems"), Parameters.noParams(), ITEM_MAPPER))
            items.put(item.getCCEItemID(), item);
        return items;
    }

    /**
     * @return the items whose text matches the search
     */
    public List<CCEItem> getCCEItems(FTSearchCriteria searchCriteria)
    {
        Parameters parameters = Parameters.params();
        return m_queryExecutor.query(getSQL("q_getCCEItemsFT", searchCriteria, parameters), parameters, ITEM_MAPPER);
    }

    public Set<CCEItemID> getCCEIdentifiers()
    {
        return new LinkedHashSet<>(m_queryExecutor.query(getSQL("q_getCCEItemIDs"), Parameters.noParams(), ITEM_ID_MAPPER));
    }

    /**
     * @return the IDs of the items that the policy rule references
     */
    public Set<CCEItemID> getCCEItemIdentifiers(PolicyRule policyRule)
    {
        return new LinkedHashSet<>(m_queryExecutor.query(getSQL("q_getPolicyRuleCCEItemIDs"),
            PolicyParameterBuilder.toParameters(policyRule.getTypedID()), ITEM_ID_MAPPER));
    }

    public boolean createCCEItem(CCEItem item)
    {
        return m_queryExecutor.update(getSQL("q_createCCEItem"), toParameters(item)) > 0;
    }

    public boolean updateCCEItem(CCEItem item)
    {
        return m_queryExecutor.update(getSQL("q_updateCCEItem"), toParameters(item)) > 0;
    }

    /**
     * Rebuilds the text search index of the items.
     */
    public void indexCCEItems()
    {
        m_queryExecutor.update(getSQL("q_indexCCEItems"), Parameters.noParams());
    }

    // Parameters, technical mechanisms and references of an item

    public CCEParameter getCCEItemParameter(CCEItemID itemID, String parameterID)
    {
        List<CCEParameter> parameters = m_queryExecutor.query(getSQL("q_getCCEItemParameter"), toParameters(itemID).set("childID", parameterID),
            (rs, rowNum) -> new CCEParameter(rs.getString("child_id")));
        return parameters.isEmpty() ? null : parameters.get(0);
    }

    public List<CCEParameter> getCCEItemParameters(CCEItemID itemID)
    {
        return m_queryExecutor.query(getSQL("q_getCCEItemParameters"), toParameters(itemID), (rs, rowNum) -> new CCEParameter(rs.getString("child_id")));
    }

    public boolean createCCEItemParameter(CCEItemID itemID, CCEParameter parameter)
    {
        return m_queryExecutor.update(getSQL("q_createCCEItemParameter"), toParameters(itemID).set("childID", parameter.getID())) > 0;
    }

    public void removeCCEItemParameters(CCEItemID itemID)
    {
        m_queryExecutor.update(getSQL("q_removeCCEItemParameters"), toParameters(itemID));
    }

    public CCETechnicalMechanism getCCEItemTechnicalMechanism(CCEItemID itemID, String mechanismID)
    {
        List<CCETechnicalMechanism> mechanisms = m_queryExecutor.query(getSQL("q_getCCEItemTechnicalMechanism"),
            toParameters(itemID).set("childID", mechanismID), (rs, rowNum) -> new CCETechnicalMechanism(rs.getString("child_id")));
        return mechanisms.isEmpty() ? null : mechanisms.get(0);
    }

    public List<CCETechnicalMechanism> getCCEItemTechnicalMechanisms(CCEItemID itemID)
    {
        return m_queryExecutor.query(getSQL("q_getCCEItemTechnicalMechanisms"), toParameters(itemID),
            (rs, rowNum) -> new CCETechnicalMechanism(rs.getString("child_id")));
    }

    public boolean createCCEItemTechnicalMechanism(CCEItemID itemID, CCETechnicalMechanism mechanism)
    {
        return m_queryExecutor.update(getSQL("q_createCCEItemTechnicalMechanism"), toParameters(itemID).set("childID", mechanism.getID())) > 0;
    }

    public void removeCCEItemTechnicalMechanisms(CCEItemID itemID)
    {
        m_queryExecutor.update(getSQL("q_removeCCEItemTechnicalMechanisms"), toParameters(itemID));
    }

    public CCEReference getCCEItemReference(CCEItemID itemID, String referenceID)
    {
        List<CCEReference> references = m_queryExecutor.query(getSQL("q_getCCEItemReference"), toParameters(itemID).set("childID", referenceID),
            (rs, rowNum) -> mapReference(rs));
        return references.isEmpty() ? null : references.get(0);
    }

    public List<CCEReference> getCCEItemReferences(CCEItemID itemID)
    {
        return m_queryExecutor.query(getSQL("q_getCCEItemReferences"), toParameters(itemID), (rs, rowNum) -> mapReference(rs));
    }

    public boolean createCCEItemReference(CCEItemID itemID, CCEReference reference)
    {
        return m_queryExecutor.update(getSQL("q_createCCEItemReference"), toParameters(itemID).set("childID", reference.getID())
            .set("value", reference.getValue() == null ? null : reference.getValue().getID(), Types.VARCHAR)) > 0;
    }

    public void removeCCEItemReferences(CCEItemID itemID)
    {
        m_queryExecutor.update(getSQL("q_removeCCEItemReferences"), toParameters(itemID));
    }

    private static CCEReference mapReference(ResultSet rs) throws SQLException
    {
        String value = rs.getString("value");
        return new CCEReference(rs.getString("child_id"), value == null ? null : new CCEReferenceValue(value));
    }

    private static Parameters toParameters(CCEItemID itemID)
    {
        return Parameters.params().set("cceID", itemID.getID()).set("platform", itemID.getPlatform());
    }

    private static Parameters toParameters(CCEItem item)
    {
        return toParameters(item.getCCEItemID()).set("cceDate", item.getDate(), Types.TIMESTAMP)
            .set("description", item.getDescription(), Types.VARCHAR).set("deprecated", item.isDeprecated());
    }

    private static Parameters toParameters(java.util.Date publicationDate, String version, java.util.Date lastModified)
    {
        return Parameters.params().set("publicationDate", publicationDate, Types.TIMESTAMP).set("version", version)
            .set("lastModified", lastModified, Types.TIMESTAMP);
    }
}
