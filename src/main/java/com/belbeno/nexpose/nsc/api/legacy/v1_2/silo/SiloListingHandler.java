/*
 * Answers a silo listing request by converting each summary from the legacy silo service through
 * SiloAssembler and returning them under the request's sync ID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;

import java.util.List;

import javax.servlet.http.HttpSession;

public class SiloListingHandler extends SiloServiceHandler<SiloListingRequest, SiloListingResponse>
{
	public SiloListingHandler()
	{
		super(SiloListingRequest.class, SiloListingResponse.class);
	}

	@Override
	public SiloListingResponse handle(SiloListingRequest request, HttpSession httpSession) throws Api12Exception
	{
	    SiloSummaries summaries = new SiloSummaries();
	    
		// The double cast is unchecked; an element that is not a SiloSummary fails with
		// ClassCastException inside the loop.
		for(com.belbeno.nex.nsc.silo.SiloSummary siloSum : (List<com.belbeno.nex.nsc.silo.SiloSummary>) (List) NexsharedAvoidUsingMeBeanProvider.getLegacySiloService().getSiloSummaries())
		{
			summaries.addSiloSummary(SiloAssembler.convertSiloSummary(siloSum));
		}
		
		return new SiloListingResponse(request.getSyncID(), summaries);
	}
}
