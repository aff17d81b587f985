package com.belbeno.nex.nsc.asset.cpe.dictionary;

/**
 * The part of a CPE name: what kind of platform it names.
 */
public enum CPEPart
{
	APPLICATION("a"),
	OPERATING_SYSTEM("o"),
	HARDWARE("h");

	private final String m_code;

	private CPEPart(String code)
	{
		m_code = code;
	}

	/**
	 * @param code The code of a part, "a", "o" or "h".
	 * @return The part of the code, or {@code null}.
	 */
	public static CPEPart fromString(String code)
	{
		for (CPEPart part : values())
		{
			if (part.m_code.equals(code))
				return part;
		}
		return null;
	}
}
