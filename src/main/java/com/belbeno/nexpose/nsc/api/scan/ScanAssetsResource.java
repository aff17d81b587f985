/*
 * Exposes a scan's task counts as the JSON fields active, pending and completed. Each getter reads
 * at call time from the wrapped ScanStatistics held in the inherited m_object. Nothing else is
 * stored here, so each value reflects the statistics object's state when it is serialized.
 * ScanStatisticsResource creates one of these for its assets property.
 */
package com.belbeno.nexpose.nsc.api.scan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.ScanStatistics;

public class ScanAssetsResource extends APIComposedResource<ScanStatistics> {


    public ScanAssetsResource(ScanStatistics statistics) {
        super(statistics);
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("active")
    public int getActiveAssetCount() {
        return m_object.tasksActive();
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("pending")
    public int getPendingAssetCount() {
        return m_object.tasksPending();
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("completed")
    public int getCompletedAssetCount() {
        return m_object.tasksCompleted();
    }
}
