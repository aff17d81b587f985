package com.belbeno.nexpose.nsc;

import java.io.IOException;

/**
 * Wraps the creation of the NSE Connection.
 */
interface INSEConnectionFactory
{
    /**
     * Connection setup failures reach the caller as IOException.
     */
    public NSEConnection createNSEConnection(String hostKey) throws IOException;
}
