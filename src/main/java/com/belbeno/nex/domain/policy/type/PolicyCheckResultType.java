package com.belbeno.nex.domain.policy.type;

/**
 * The result of one check of a policy rule, by the status that the database stores.
 */
public enum PolicyCheckResultType
{
	PASS((byte)1, "pass", "Pass", PolicyResultType.PASS),
	FAIL((byte)2, "fail", "Fail", PolicyResultType.FAIL),
	ERROR((byte)3, "error", "Error", PolicyResultType.FAIL),
	NOT_CHECKED((byte)4, "notchecked", "Not Checked", PolicyResultType.NOT_APPLICABLE),
	NOT_APPLICABLE((byte)5, "notapplicable", "Not Applicable", PolicyResultType.NOT_APPLICABLE),
	UNKNOWN((byte)6, "unknown", "Unknown", PolicyResultType.FAIL),
	FIXED((byte)7, "fixed", "Fixed", PolicyResultType.PASS);

	private final byte m_status;
	private final String m_name;
	private final String m_displayName;
	private final PolicyResultType m_policyResultType;

	private PolicyCheckResultType(byte status, String name, String displayName, PolicyResultType policyResultType)
	{
		m_status = status;
		m_name = name;
		m_displayName = displayName;
		m_policyResultType = policyResultType;
	}

	/**
	 * @throws IllegalArgumentException If no result has the status.
	 */
	public static PolicyCheckResultType fromPolicyCheckResultStatus(byte status)
	{
		for (PolicyCheckResultType type : values())
		{
			if (type.m_status == status)
				return type;
		}
		throw new IllegalArgumentException("Unknown policy check result status: " + status);
	}

	/**
	 * @throws IllegalArgumentException If no result has the name.
	 */
	public static PolicyCheckResultType fromPolicyCheckResultName(String name)
	{
		for (PolicyCheckResultType type : values())
		{
			if (type.m_name.equalsIgnoreCase(name))
				return type;
		}
		throw new IllegalArgumentException("Unknown policy check result: " + name);
	}

	public byte getStatus()
	{
		return m_status;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDisplayName()
	{
		return m_displayName;
	}

	/**
	 * @return The result that this check result counts as for its rule.
	 */
	public PolicyResultType getPolicyResultType()
	{
		return m_policyResultType;
	}
}
