package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine.pool;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Used to transfer the summary information for the engine pools in a specific scope to the requestor.
 * 
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EnginePoolListingResponse")
public class EnginePoolListingResponse extends Response
{
	//
	//  Fields
	//
	
	/**
	 * List of engine pools found in the requested scope.
	 */
	public List<EnginePoolSummary> m_enginePoolSummaries;

	
	//
	//  Constructors
	//
	
	/**
	 * Default constructor.
	 */
	EnginePoolListingResponse()
	{
		// A superclass constructor must run before the throw can be reached; null is passed
		// because the instance is never used.
		super(null);
		// Always throws, so the response can only be built with explicit arguments. Anything that
		// creates it through the no-argument constructor, such as JAXB unmarshalling, fails here.
		throw new RuntimeException("The default constructor may not be invoked.");
	}
	
	/**
	 * Response constructor.  
	 * 
	 * Used when the request syncId should be included 
	 * in the response stream.
	 * 
	 * @param syncId   Synchronization identifier.
	 */
	public EnginePoolListingResponse(String syncId)
	{
		super(syncId);
	}
	
	/**
	 * Response constructor.  
	 * 
	 * Used when the request syncId should be included 
	 * in the response stream.
	 * 
	 * @param syncId                 Synchronization identifier.
	 * @param enginePoolSummaries    List of the engine pools the user has access to in the requested scope.
	 */
	public EnginePoolListingResponse(String syncId, List<EnginePoolSummary> enginePoolSummaries)
	{
		super(syncId);

		// The list is stored by reference, not copied, so later changes to the caller's list
		// appear in the response. A null list is accepted.
		this.setEnginePoolSummaries(enginePoolSummaries);
	}

	/**
	 * Response constructor.  
	 * 
	 * Used when the request syncId should NOT be included 
	 * in the response stream.
	 * 
	 * @param enginePoolSummaries    List of the engine pools the user has access to in the requested scope.
	 */
	public EnginePoolListingResponse(List<EnginePoolSummary> enginePoolSummaries)
	{
		super(null);

		this.setEnginePoolSummaries(enginePoolSummaries);
	}

	
	//
	//  Public interface
	//
	
	/**
	 * @return  List of the engine pools the user has access to in the requested scope.
	 */
	@XmlElement(name = "EnginePoolSummary")
	public List<EnginePoolSummary> getEnginePoolSummaries()
	{
		// Each list element is written as its own EnginePoolSummary element with no wrapper
		// element. An empty or null list writes none.
		return m_enginePoolSummaries;
	}

	/**
	 * @param  enginePoolSummaries   List of the engine pools the user has access to in the requested scope.
	 */
	public void setEnginePoolSummaries(List<EnginePoolSummary> enginePoolSummaries)
	{
		m_enginePoolSummaries = enginePoolSummaries;
	}
}
