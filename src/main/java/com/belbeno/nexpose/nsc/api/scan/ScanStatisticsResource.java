/*
 * Builds the body of the scan statistics endpoint by splitting one ScanStatistics into assets,
 * nodes and vulnerabilities sub-objects, each shown only in the details view. Every getter builds
 * a new wrapper around the same m_object, so all three read one shared statistics instance and
 * nothing is precomputed. The controller adds the self link after construction.
 */
package com.belbeno.nexpose.nsc.api.scan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.APIViews;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.ScanStatistics;

public class ScanStatisticsResource extends APIComposedResource<ScanStatistics>{


    public ScanStatisticsResource(ScanStatistics statistics) {
        super(statistics);
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("assets")
    @JsonView(APIViews.DetailsView.class)
    public ScanAssetsResource getAssets(){
        return new ScanAssetsResource(m_object);
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("nodes")
    @JsonView(APIViews.DetailsView.class)
    public ScanNodesResource getNodes(){
        return new ScanNodesResource(m_object);
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("vulnerabilities")
    @JsonView(APIViews.DetailsView.class)
    public ScanVulnerabilitiesResource getVulnerabilities(){
        return new ScanVulnerabilitiesResource(m_object);
    }
}
