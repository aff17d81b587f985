/*
 * Describes one tag as declared in configuration: its library, tag name, description, handler
 * class name and the set of param names it accepts. Every setter rejects null and empty strings,
 * so a field left unset stays "". toString renders these fields as an indented multi-line summary.
 */
package com.belbeno.nexpose.nsc.http.tags;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

@SuppressWarnings("serial")
public final class TagConfigEntry implements Serializable
{

	private String m_libraryName = "";
	private String m_tagName = "";
	private String m_description = "";
	private String m_handlerClassName = "";
	/**
	 * Used as a set: each name maps to itself, so adding a name twice keeps a single entry.
	 */
	private HashMap<String, String> m_params = new HashMap<String, String>();

	public void setLibraryName(String libName)
	{
		if (null == libName || "".equals(libName))
		{
			throw new IllegalArgumentException("library name was null or empty");
		}
		m_libraryName = libName;
	}

	public String getLibraryName()
	{
		return m_libraryName;
	}

	public void setTagName(String name)
	{
		if (null == name || "".equals(name))
		{
			throw new IllegalArgumentException("tag name was null or empty");
		}
		m_tagName = name;
	}

	public String getTagName()
	{
		return m_tagName;
	}

	public void setDescription(String desc)
	{
		if (null == desc || "".equals(desc))
		{
			throw new IllegalArgumentException("Tag description can't be null.");
		}
		m_description = desc;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setHandlerClassName(String className)
	{
		if (null == className || "".equals(className))
		{
			throw new IllegalArgumentException("Tag handler FQCN can't be null.");
		}
		m_handlerClassName = className;
	}

	public String getHandlerClassName()
	{
		return m_handlerClassName;
	}

	public void addParam(String name)
	{
		if (null == name || "".equals(name))
		{
			throw new IllegalArgumentException("param cannot be null or empty");
		}
		m_params.put(name, name);
	}

	public Iterator<String> getParamIterator()
	{
		// Iteration follows HashMap order, which is unspecified and need not match the order in
		// which params were added.
		return m_params.values().iterator();
	}

	public boolean hasParam(String param)
	{
		return m_params.containsKey(param);
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		// Example: tag "scan" in library "core" with params a and b prints "scan", then "\t in
		// core", then the handler line in brackets, then "\t params ( a  b )" in map order, then
		// the description. Each param is padded by a space on both sides.
		sb.append(m_tagName).append("\n");
		sb.append("\t in ").append(m_libraryName).append("\n").append("\t handled by [").append(
			m_handlerClassName).append("]\n");
		sb.append("\t params (");
		Iterator<String> params = m_params.values().iterator();
		while (params.hasNext()) {
			sb.append(" ").append(params.next()).append(" ");
		}
		sb.append(")\n");

		sb.append("\t ").append(m_description).append("\n");

		return sb.toString();
	}

}
