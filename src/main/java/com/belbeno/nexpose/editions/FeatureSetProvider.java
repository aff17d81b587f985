/*
 * Instance wrapper around the static lookups; it returns the per-silo feature set or the global
 * snapshot, which is null until one has been built.
 */
package com.belbeno.nexpose.editions;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;

public class FeatureSetProvider {
    public IFeatureSet<ReportTemplateID> getSiloFeatureSet(SiloID siloID) {
        return SiloFeatureSet.getSiloFeatureSet(siloID);
    }
    
    public IFeatureSet<ReportTemplateID> getFeatureSet() {
        return FeatureSet.getFeatureSet();
    }
    
}
