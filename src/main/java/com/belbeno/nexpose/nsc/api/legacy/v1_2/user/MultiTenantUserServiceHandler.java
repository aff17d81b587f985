package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.Handler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Request;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Response;

/**
 * Multi-tenant user service handler.
 */
public abstract class MultiTenantUserServiceHandler<RQ extends Request, RS extends Response>
    extends Handler<RQ, RS>
{
    /**
     * Constructs the handler.
     *
     * @param requestClass
     *     The request wrapper class.
     * @param responseClass
     *     The response wrapper class.
     */
    public MultiTenantUserServiceHandler(Class<RQ> requestClass, Class<RS> responseClass)
    {
        // The class objects carry RQ and RS at runtime, which type erasure removes from the
        // generic parameters.
        super(requestClass, responseClass);
    }
}
