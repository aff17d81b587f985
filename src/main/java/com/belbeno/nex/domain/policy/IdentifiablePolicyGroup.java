package com.belbeno.nex.domain.policy;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.nex.domain.policy.dao.PolicyGroupSurrogateID;
import com.belbeno.nex.domain.policy.results.PolicyAssetAssessment;

/**
 * A stored group of a policy as the policy API shows it, with how the assets comply with it.
 */
public class IdentifiablePolicyGroup implements IIdentifiable<PolicyGroupNaturalID>
{
	private final PolicyGroupNaturalID m_id;
	private final PolicyGroupSurrogateID m_surrogateID;
	private final String m_title;
	private final String m_description;
	private PolicyAssetAssessment m_assetAssessment;

	public IdentifiablePolicyGroup(PolicyGroupNaturalID id, PolicyGroupSurrogateID surrogateID, String title, String description)
	{
		m_id = id;
		m_surrogateID = surrogateID;
		m_title = title;
		m_description = description;
	}

	@Override
	public PolicyGroupNaturalID getID()
	{
		return m_id;
	}

	public PolicyGroupSurrogateID getSurrogateID()
	{
		return m_surrogateID;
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
	 * @return How the assets comply with the group, or {@code null} when none was assessed.
	 */
	public PolicyAssetAssessment getAssetAssessment()
	{
		return m_assetAssessment;
	}

	public void setAssetAssessment(PolicyAssetAssessment assetAssessment)
	{
		m_assetAssessment = assetAssessment;
	}
}
