package com.belbeno.nex.domain.tag;

/**
 * The levels of the built-in criticality tags, each named by its tag.
 */
public enum TagCriticalityLevel
{
	VERY_HIGH("Very High"),
	HIGH("High"),
	MEDIUM("Medium"),
	LOW("Low"),
	VERY_LOW("Very Low");

	private final String m_tagName;

	TagCriticalityLevel(String tagName)
	{
		m_tagName = tagName;
	}

	/**
	 * @return The name of the criticality tag of the level.
	 */
	public String getTagName()
	{
		return m_tagName;
	}

	/**
	 * @return The level of the criticality tag of that name, or {@code null} for another name.
	 */
	public static TagCriticalityLevel fromTagName(String tagName)
	{
		for (TagCriticalityLevel level : values())
		{
			if (level.m_tagName.equalsIgnoreCase(tagName))
				return level;
		}
		return null;
	}
}
