package com.belbeno.ingestor;

import java.util.Date;

/**
 * Builds the origin of data produced at a time.
 */
public interface IDataOriginFactory
{
   DataOrigin newInstance(Date time);
}
