package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

/**
 * Base class for all silo profile API handlers.
 *
 * @param <RequestType>  the type of request handled
 * @param <ResponseType>  the type of response produced
 */
public abstract class SiloProfileServiceHandler<RequestType extends Request, ResponseType extends Response>
    extends Handler<RequestType, ResponseType> {

	/**
	 * Constructs a new {@link SiloProfileServiceHandler} instance configured with the specified parameters.
	 *
	 * @param requestClass  the class of the request handled
	 * @param responseClass  the class of the response produced
	 */
	public SiloProfileServiceHandler(Class<RequestType> requestClass, Class<ResponseType> responseClass) {
		// Subclasses pass the concrete classes that match their own type arguments.
		super(requestClass, responseClass);
	}

}
