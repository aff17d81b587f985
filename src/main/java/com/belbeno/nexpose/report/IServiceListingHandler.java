package com.belbeno.nexpose.report;

import com.belbeno.config.IConfiguration;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.net.IAddress;

/**
 * Receives each service found on an asset, with its fingerprints and configuration.
 */
public interface IServiceListingHandler
{
    void handleServiceListing(ILegacyReportCreationContext context, long assetID, String serviceName, IAddress<?> address,
            byte protocol, int port, int flawCount, int vulnCount, int exploitCount, IServiceFingerprint[] fingerprints,
            IConfiguration configuration) throws ReportException;
}
