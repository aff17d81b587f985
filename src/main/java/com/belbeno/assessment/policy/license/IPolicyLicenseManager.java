package com.belbeno.assessment.policy.license;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.util.Collection;

/**
 * What the licence permits of policy content.
 */
public interface IPolicyLicenseManager {

    boolean isLicensedForCustomContent(IFeatureSet<ReportTemplateID> featureSet);

    boolean isLicensedForCustomContent(SiloID siloID);

    boolean isLicensedPolicyBenchmark(PolicyBenchmark benchmark, IFeatureSet<ReportTemplateID> featureSet);

    boolean isLicensedPolicyBenchmark(PolicyBenchmark benchmark, Collection<LicensedOption> licensedOptions);
}
