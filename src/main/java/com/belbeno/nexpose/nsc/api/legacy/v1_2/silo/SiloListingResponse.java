/*
 * Serializes the silo listing as the SiloListingResponse root element with a nested SiloSummaries
 * element, built from a sync ID and a summaries container that must not be null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "SiloListingResponse")
public class SiloListingResponse extends Response
{
	private SiloSummaries m_siloSummaries;	
	
	/**
	 * Always throws, so instances come only from the two-argument constructor.
	 */
	SiloListingResponse()
	{
		super(null);  

		throw new RuntimeException("The default constructor may not be invoked.");
	}
	
	public SiloListingResponse(String syncID, SiloSummaries siloSums)
	{
		super(syncID);
		
		// Goes through the setter so the null check also guards construction.
		setSiloSummaries(siloSums); 
	}

	@XmlElement(name = "SiloSummaries")
	public SiloSummaries getSiloSummaries()
	{
		return m_siloSummaries;
	}

	public void setSiloSummaries(SiloSummaries siloSummaries)
	{
		if(siloSummaries == null) throw new IllegalArgumentException("The silo summaries cannot be null.");
		
		m_siloSummaries = siloSummaries;
	}
}
