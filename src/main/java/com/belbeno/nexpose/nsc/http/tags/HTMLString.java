package com.belbeno.nexpose.nsc.http.tags;

/**
 * A run of plain markup and text of a tag page, written to the response as it stands.
 */
public class HTMLString
{
	private final StringBuilder m_content = new StringBuilder();

	public void addContent(char c)
	{
		m_content.append(c);
	}

	public void addContent(String s)
	{
		m_content.append(s);
	}

	public void addContent(char[] ch, int start, int length)
	{
		m_content.append(ch, start, length);
	}

	@Override
	public String toString()
	{
		return m_content.toString();
	}
}
