package com.belbeno.nexpose.report;

import com.belbeno.net.IAddress;

/**
 * Callback for website listing entries: each call carries one host address and port with that
 * asset's findings rank, prioritized score and vulnerability count.
 */
public interface IWebsiteListingHandler extends IResourceListingHandler {
    /**
     * Handles an entry in the website listing.
     *
     * @param context The ReportCreationContext of this generation.
     * @param site The site that contains this host.
     * @param hostAddr The address of this host.
     * @param port The port the asset is listening on.
     * @param vulnCount How many vulnerabilities were found in the website.
     */
    void handleWebsiteListing(ILegacyReportCreationContext context, String site,
            IAddress<?> hostAddr, int port, int assetFindingsRank, int assetPrioritizedScore, int vulnCount,
            String location);
}
