package com.belbeno.nexpose.nsc.api.legacy.v1_2.report;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Get this list of the names of the report sections. 
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "ReportSectionListingRequest")
public class ReportSectionListingRequest extends Request
{
}
