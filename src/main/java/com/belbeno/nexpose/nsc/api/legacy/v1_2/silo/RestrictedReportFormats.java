/*
 * Lists restricted report formats as repeated RestrictedReportFormat elements; the public list is
 * created at declaration, so a new instance starts empty rather than null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class RestrictedReportFormats
{
	@XmlElement(name = "RestrictedReportFormat")
	public List<RestrictedReportFormat> m_restrictedReportFormatList = new ArrayList<RestrictedReportFormat>();
}
