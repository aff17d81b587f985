package com.belbeno.eso.nexpose.spi;

/**
 * The scans of the console, as the service provider interface offers them; the container holds it
 * for the host that loads the interface.
 */
public interface ISPIScanService
{
}
