/*
 * Names one global report template through the required name attribute; a default-built instance
 * holds null until setTemplateName stores a non-empty name.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class GlobalReportTemplate
{
	protected String	m_templateName;

	public GlobalReportTemplate()
	{
	}

	public GlobalReportTemplate(String templateName)
	{
		this.setTemplateName(templateName);
	}

	@XmlAttribute(name = "name", required = true)
	public String getTemplateName()
	{
		return m_templateName;
	}

	public void setTemplateName(String templateName)
	{
		// Only null and zero-length names fail; a name made of a single space passes this check.
		if (templateName == null || templateName.isEmpty())
			throw new IllegalArgumentException("The global report template name must be specified.");

		m_templateName = templateName;
	}
}
