package com.belbeno.nex.domain.tag;

/**
 * Thrown when tagging would make a tag depend on itself through its search criteria.
 */
public class TagCycleException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final String m_tagName;

	/**
	 * @param tagName The name of the tag that would take part in the cycle.
	 */
	public TagCycleException(String tagName)
	{
		super("The tag " + tagName + " would depend on itself.");
		m_tagName = tagName;
	}

	public String getTagName()
	{
		return m_tagName;
	}
}
