package com.belbeno.service.sonar.api;

import com.belbeno.labs.sonar.api.v2.type.DnsRecord;
import com.belbeno.service.api.IProviderService;

import java.util.Collection;

/**
 * A service that searches the Sonar data for assets.
 */
public interface ISonarService extends IProviderService
{
   /**
    * @return the DNS records that match the criteria.
    */
   Collection<DnsRecord> getPotentialResults(ISonarSearchCriteria criteria);
}
