/*
 * Reports a scan's node counts by outcome as the JSON fields dead, filtered, live, unresolved and
 * other. Each count is delegated at call time to the wrapped ScanStatistics in the inherited
 * m_object. ScanStatisticsResource creates this wrapper under its nodes property, around the same
 * statistics object it also hands to the assets and vulnerabilities wrappers.
 */
package com.belbeno.nexpose.nsc.api.scan;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.APIComposedResource;
import com.belbeno.nexpose.nsc.api.APIVersion;
import com.belbeno.nexpose.nsc.api.Supported;
import com.belbeno.nexpose.scan.ScanStatistics;

public class ScanNodesResource extends APIComposedResource<ScanStatistics> {

    public ScanNodesResource(ScanStatistics statistics) {
        super(statistics);
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("dead")
    public int getDeadNodeCount() {
        return m_object.getDeadNodeCount();
    }


    @Supported(from = APIVersion.V3)
    @JsonProperty("filtered")
    public int getFilteredNodeCount() {
        return m_object.getFilteredNodeCount();
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("live")
    public int getLiveNodeCount() {
        return m_object.getLiveNodeCount();
    }

    @Supported(from = APIVersion.V3)
    @JsonProperty("unresolved")
    public int getUnresolvedNodeCount() {
        return m_object.getUnresolvedNodeCount();
    }

    /**
     * The JSON name other is fed by getUnknownNodeCount, so clients reading other receive the
     * unknown-node count.
     */
    @Supported(from = APIVersion.V3)
    @JsonProperty("other")
    public int getUnknownNodeCount() {
        return m_object.getUnknownNodeCount();
    }
}
