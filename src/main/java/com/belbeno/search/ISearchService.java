package com.belbeno.search;

import com.belbeno.net.ISessionEndpoint;

/**
 * A service that runs searches on a host.
 */
public interface ISearchService
{
   /**
    * @return the endpoint of the host searched, or null if it is not known.
    */
   ISessionEndpoint getEndpoint();
}
