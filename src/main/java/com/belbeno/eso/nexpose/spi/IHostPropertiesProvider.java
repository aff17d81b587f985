package com.belbeno.eso.nexpose.spi;

import java.nio.file.Path;

/**
 * Properties of the console host that the service provider interface needs.
 */
public interface IHostPropertiesProvider
{
   /**
    * @return whether usage statistics may be sent.
    */
   boolean sendStats();

   /**
    * @return the directory that statistics are written to.
    */
   Path getRootStatisticsPath();
}
