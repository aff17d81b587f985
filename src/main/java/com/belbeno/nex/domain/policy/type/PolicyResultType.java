package com.belbeno.nex.domain.policy.type;

/**
 * The result of a policy, a group or a rule on an asset.
 */
public enum PolicyResultType
{
	PASS("Pass"),
	FAIL("Fail"),
	NOT_APPLICABLE("N/A");

	private final String m_code;

	private PolicyResultType(String code)
	{
		m_code = code;
	}

	/**
	 * @return The code of the result, which its message keys use.
	 */
	public String getCode()
	{
		return m_code;
	}
}
