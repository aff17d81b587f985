/*
 * Holds one restricted report format, bound directly from its public field to the required name
 * attribute.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.report.ReportFormatType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class RestrictedReportFormat
{
	@XmlAttribute(name = "name", required = true)
	public ReportFormatType m_reportFormatType;
}
