/*
 * A tag named "text" that accumulates character data through package-level appends; getText
 * returns everything appended so far.
 */
package com.belbeno.nexpose.nsc.http.tags;

public class TextTag extends Tag
{

	private StringBuilder m_text = new StringBuilder();

	public TextTag()
	{
		super();
		setTagName("text");
	}

	public String getText()
	{
		return m_text.toString();
	}

	void addChars(char[] chars, int s, int l)
	{
		m_text.append(chars, s, l);
	}

	void add(String text)
	{
		m_text.append(text);
	}
}
