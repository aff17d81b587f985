package com.belbeno.scan.config;

import java.io.File;

/**
 * A scan under way, with its configuration.
 */
public interface IScanContext
{
   IReteConfig getScanConfig();

   /**
    * @return the folder where the scan keeps its temporary files.
    */
   File getScanTempDir();
}
