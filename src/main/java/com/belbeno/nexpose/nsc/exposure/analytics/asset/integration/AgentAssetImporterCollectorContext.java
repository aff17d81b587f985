/*
 * Defines what an agent import collects (addresses, host name, operating system, unique IDs,
 * users, groups, files and software) and treats every vulnerability as assessed but no policy.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.belbeno.model.asset.assessment.policy.PolicyNaturalID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.nex.nsc.differ.asset.AssetAssessmentCollectorContext;
import com.belbeno.nexpose.nsc.scan.AssetAssessmentCollectorContextFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentAssetImporterCollectorContext extends AssetAssessmentCollectorContext {

    /**
     * Built once at class load from a copy of the shared source list, so appending Endpoint Agent
     * leaves the factory's constant unchanged.
     */
    public static final String[] UNIQUE_ID_SOURCES;
    
    static {
        List<String> uniqueIds = new ArrayList<>(Arrays.asList(AssetAssessmentCollectorContextFactory.NEXPOSE_COLLECTED_UUIDS));
        uniqueIds.add("Endpoint Agent");
        // The target array is sized to the list's length, the shared sources plus one, so toArray
        // fills it in place; with 3 shared sources it holds 4.
        UNIQUE_ID_SOURCES = uniqueIds.toArray(new String[AssetAssessmentCollectorContextFactory.NEXPOSE_COLLECTED_UUIDS.length + 1]);        
    }

    public AgentAssetImporterCollectorContext() {
        super(new AssetCollectorContext()
            .primaryAddress()
            .alternateAddresses()
            .hostName()
            .operatingSystem()
            .uniqueID(UNIQUE_ID_SOURCES)
            .users()
            .userGroups()
            .files()
            .software()
        );
    }

    /**
     * Returns true: every vulnerability is treated as assessed for an agent-imported asset.
     */
    @Override
    public boolean assessed(VulnerabilityNaturalID vulnId) {
        return true;
    }

    /**
     * Returns false: no policy is treated as assessed for an agent-imported asset.
     */
    @Override
    public boolean assessed(PolicyNaturalID policyId) {
        return false;
    }
}
