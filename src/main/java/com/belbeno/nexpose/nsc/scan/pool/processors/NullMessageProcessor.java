package com.belbeno.nexpose.nsc.scan.pool.processors;

import org.apache.camel.Exchange;
import org.apache.camel.Processor;

/**
 * Processor that discards every message it receives
 */
public class NullMessageProcessor implements Processor
{
    /**
     * Exchanges routed here are accepted and dropped, and nothing is thrown.
     */
    @Override
    public void process(Exchange exchange) throws Exception
    {
        // intentionally does nothing
    }
}
