/*
 * Holds one param's name, its static configuration value and its bound dynamic value. A param
 * counts as dynamic only when the static value is non-null, non-empty and begins with '@',
 * whatever the dynamic value holds.
 */
package com.belbeno.nexpose.nsc.http.tags;

public class TagAttributeEntry
{

	private String m_attributeName = "";
	private String m_staticValue = "";
	private String m_dynamicValue = "";

	public void setName(String key)
	{
		m_attributeName = key;
	}

	public void setStaticValue(String val)
	{
		m_staticValue = val;
	}

	public void setDynamicValue(String val){
		m_dynamicValue = val;
	}

	public boolean isDynamicParam()
	{
		return m_staticValue != null && m_staticValue.length() > 0 && m_staticValue.charAt(0)=='@';
	}

	public String getName()
	{
		return m_attributeName;
	}
	
	public String getStaticValue()
	{
		return m_staticValue;
	}
	
	public String getDynamicValue()
	{
		return m_dynamicValue;
	}
	
}
