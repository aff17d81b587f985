package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

/**
 * The base class for the handlers that do operations on silos.
 *
 */
public abstract class SiloServiceHandler<RQ extends Request, RS extends Response> extends Handler<RQ, RS>
{

    /**
     * The default constructor.
     * 
     * @param requestClass The request class.
     * @param responseClass The response class.
     */
    public SiloServiceHandler(Class<RQ> requestClass, Class<RS> responseClass)
    {
        // Only forwards the request and response classes. Silo handlers share this type, not extra
        // behaviour.
        super(requestClass, responseClass);
    }

}
