package com.belbeno.nex.domain.policy;

/**
 * A text of a policy rule that the policy API renders: its remediation, its rationale, or the
 * proof of its result on an asset, as the content (markup) that the policy or the scan stored.
 */
public class PolicyProof
{
	private final String m_content;

	public PolicyProof(String content)
	{
		m_content = content;
	}

	public String getContent()
	{
		return m_content;
	}
}
