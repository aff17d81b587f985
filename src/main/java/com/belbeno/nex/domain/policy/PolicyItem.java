package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.policy.dao.PolicyItemSurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;
import com.belbeno.nex.domain.policy.results.PolicyRuleAssessment;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;

/**
 * An item (a group or a rule) of a policy, as the policy API lists the children of a policy or
 * group: its IDs and texts, a rule's role and override, and how the assets and (for a group) its
 * rules comply with it.
 */
public class PolicyItem implements IIdentifiable<PolicyItemSurrogateID>
{
	private final PolicyItemSurrogateID m_id;
	private final PolicyItemType m_itemType;
	private final String m_name;
	private final String m_title;
	private final String m_description;
	private final PolicyRuleRoleCodeType m_role;
	private final boolean m_override;
	private PolicyAssetAssessment m_assetAssessment;
	private PolicyRuleAssessment m_rulesAssessment;

	public PolicyItem(PolicyItemSurrogateID id, PolicyItemType itemType, String name, String title, String description,
		PolicyRuleRoleCodeType role, boolean override)
	{
		m_id = id;
		m_itemType = itemType;
		m_name = name;
		m_title = title;
		m_description = description;
		m_role = role;
		m_override = override;
	}

	@Override
	public PolicyItemSurrogateID getID()
	{
		return m_id;
	}

	public PolicyItemType getItemType()
	{
		return m_itemType;
	}

	public String getName()
	{
		return m_name;
	}

	public String getTitle()
	{
		return m_title;
	}

	public String getDescription()
	{
		return m_description;
	}

	/**
	 * @return The role of a rule, {@code null} for a group.
	 */
	public PolicyRuleRoleCodeType getRole()
	{
		return m_role;
	}

	/**
	 * @return Whether an override changes the result of the rule.
	 */
	public boolean hasOverride()
	{
		return m_override;
	}

	public PolicyAssetAssessment getAssetAssessment()
	{
		return m_assetAssessment;
	}

	public void setAssetAssessment(PolicyAssetAssessment assetAssessment)
	{
		m_assetAssessment = assetAssessment;
	}

	/**
	 * @return How the rules of a group comply, {@code null} for a rule.
	 */
	public PolicyRuleAssessment getRulesAssessment()
	{
		return m_rulesAssessment;
	}

	public void setRulesAssessment(PolicyRuleAssessment rulesAssessment)
	{
		m_rulesAssessment = rulesAssessment;
	}
}
