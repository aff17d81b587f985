package com.belbeno.nex.domain.policy.type;

/**
 * The role of a policy rule, by the code that the database stores and the name that the rule shows.
 */
public enum PolicyRuleRoleCodeType
{
	FULL(0, "full"),
	UNSCORED(1, "unscored"),
	UNCHECKED(2, "unchecked");

	private final int m_code;
	private final String m_name;

	private PolicyRuleRoleCodeType(int code, String name)
	{
		m_code = code;
		m_name = name;
	}

	public int getCode()
	{
		return m_code;
	}

	/**
	 * @return The name of the role that a rule shows, such as "full".
	 */
	public String getName()
	{
		return m_name;
	}

	/**
	 * @return The code of the role of the name, or the code of the full role when no role has the name.
	 */
	public static int getPolicyRuleRoleCode(String name)
	{
		for (PolicyRuleRoleCodeType type : values())
		{
			if (type.m_name.equalsIgnoreCase(name))
				return type.m_code;
		}
		return FULL.m_code;
	}

	/**
	 * @return The name of the role of the code, or the name of the full role when no role has the code.
	 */
	public static String getPolicyRuleRoleName(int code)
	{
		for (PolicyRuleRoleCodeType type : values())
		{
			if (type.m_code == code)
				return type.m_name;
		}
		return FULL.m_name;
	}
}
