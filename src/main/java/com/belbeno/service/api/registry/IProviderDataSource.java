package com.belbeno.service.api.registry;

import com.belbeno.nexpose.nsc.scan.pool.ProviderID;

import java.util.Map;

/**
 * A source of the providers of services, with whether each is on line.
 */
public interface IProviderDataSource
{
   /** The kinds of data sources. */
   enum Type
   {
      /** The source of the console's own scan engines. */
      NX_PRIMARY,
      NX_SECONDARY
   }

   Type getType();

   /**
    * @return the providers known, with whether each is on line.
    */
   Map<ProviderID, Boolean> getAllProviders();

   void addDatasourceListener(IProviderDatasourceListener<ProviderID> listener);
}
