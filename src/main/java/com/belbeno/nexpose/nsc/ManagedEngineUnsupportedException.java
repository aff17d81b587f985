/*
 * Records which managed engine is unsupported. The superclass gets an empty message, so the name
 * can only be read through getEngineName.
 */
package com.belbeno.nexpose.nsc;

public class ManagedEngineUnsupportedException
extends EngineUnsupportedException
{
	private String m_engineName;
	public ManagedEngineUnsupportedException(String engineName)
	{
		super("");
		m_engineName = engineName;
	}

	public ManagedEngineUnsupportedException(String engineName, Throwable t)
	{
		super("", t);
		m_engineName = engineName;
	}

	public String getEngineName()
	{
		return m_engineName;
	}
}
