package com.belbeno.nex.domain.policy;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;

/**
 * What the policy API shows of a policy before its details: its IDs, title and version.
 */
public interface IPolicyMetadata
{
	PolicyNaturalID getID();

	PolicySurrogateID getPolicySurrogateID();

	String getTitle();

	String getVersion();
}
