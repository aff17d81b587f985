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

	/**
	 * @return The code of the result for a client to localize: its name in lower camel case, such
	 *         as "notApplicable".
	 */
	public String getLocaleCode()
	{
		StringBuilder code = new StringBuilder();
		for (String word : name().toLowerCase().split("_"))
			code.append(code.length() == 0 ? word : Character.toUpperCase(word.charAt(0)) + word.substring(1));
		return code.toString();
	}
}
