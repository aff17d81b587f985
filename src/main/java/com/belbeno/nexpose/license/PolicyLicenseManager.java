package com.belbeno.nexpose.license;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.assessment.policy.license.IPolicyLicenseManager;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.SiloFeatureSet;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * The Policy Engine uses this class to handle its licensing options.
 */
public final class PolicyLicenseManager implements IPolicyLicenseManager
{
    /**
     * May be null. isBaseInstallLicensedForPolicyEngineV2 then reports false.
     */
    private NexposeLicenseManager m_licMgr = null;

    /**
     * Set by init and reset by clear. getInstance throws until init has run.
     */
    private static PolicyLicenseManager ms_instance = null;

    /**
     * A cache of the feature sets so we don't need to load the silo every time we want
     * to check for access. Key is the Silo ID.
     */
    private final Map<SiloID, IFeatureSet<ReportTemplateID>> m_featureSets;

    // Private constructor for a singleton
    private PolicyLicenseManager(NexposeLicenseManager manager)
    {
        m_licMgr = manager;
        // The HashMap accepts a null key, which stands for the system feature set. Null values are
        // cached as well, so a failed silo lookup is not retried by this instance.
        m_featureSets = new HashMap<>();
    }

    /**
     * Get the one and only instance of the policy license manager.
     *
     * @return The policy license manager.
     */
    public static PolicyLicenseManager getInstance()
    {
        if (ms_instance == null) {
            throw new IllegalStateException("Policy license manager not initialized.");
        }
        return ms_instance;
    }

    /**
     * Initialize the singleton instance.
     *
     * @param mgr
     *            The Nexpose license manager.
     */
    public static void init(NexposeLicenseManager mgr)
    {
        // A second init call is ignored. Call clear first to install a different manager.
        if (ms_instance != null) {
            return;
        }
        ms_instance = new PolicyLicenseManager(mgr);
    }

    /**
     * Clear the single instance.
     */
    public static void clear()
    {
        ms_instance = null;
    }

    /**
     * Is a custom policy report being run on a licensed platform?  This is not related to any single category.
     *
     * @return <code>true</code> if custom policies can be run; <code>false</code> if not
     */
    @Override
    public boolean isLicensedForCustomContent(IFeatureSet<ReportTemplateID> featureSet)
    {
        // A null feature set means there is nothing to enforce, so custom content is allowed.
        if (featureSet == null) {
            return true;
        }
        return featureSet.isLicensedOption(LicensedOption.APECUSTOMPOL);
    }

    /**
     * Is the Resource in a licensed category and is the user licensed to modify the Resource?
     *
     * @param resourceGroup
     *            The group this resource is in. Cannot be null.
     * @param resourcePath
     *            The resource path to check. Cannot be null.
     * @param mgr
     *            The license manager. If null, no license check is done.
     * @param featureSet
     *            The feature set to check against. If null, no license check is done.
     * @return <code>true</code> If the user can modify the Resource.
     */
    public boolean isLicensedForContent(String resourceGroup, String resourcePath, ILicenseManager mgr, IFeatureSet<ReportTemplateID> featureSet)
    {
        // The argument checks run before the no-enforcement shortcuts, so a null group or path
        // throws even when featureSet or mgr is null.
        if (resourceGroup == null) { // There is no resource group
            throw new IllegalArgumentException("Resource group cannot be null.");
        }
        if (resourcePath == null) { // There is no resource path
            throw new IllegalArgumentException("Resource path cannot be null.");
        }
        if (featureSet == null) { // There is no feature set, so nothing to enforce.
            return true;
        }
        if (mgr == null) { // There is no license manager, so nothing to enforce.
            return true;
        }

        // Now do the actual license check.

        // The user is not licensed for the policy engine.
        if (!mgr.isLicensedOption(LicensedOption.POLICYENGINEV2.toString())) {
            return false;
        }

        // "builtin" is matched ignoring case, but path prefixes are case-sensitive. The FDCC
        // prefix includes File.separator, so the expected path depends on the platform. CONTROLS
        // is checked against the feature set rather than mgr. A builtin path matching none of
        // these prefixes falls through to false.
        if (resourceGroup.equalsIgnoreCase("builtin")) {
            if (resourcePath.startsWith("FDCC-1.2.1.0" + File.separator)) {
                return mgr.isLicensedOption(LicensedOption.FDCC.toString());
            }
            else if (resourcePath.startsWith("USGCB")) {
                return mgr.isLicensedOption(LicensedOption.USGCB.toString());
            }
            else if (resourcePath.startsWith("CIS")) {
                return mgr.isLicensedOption(LicensedOption.CIS.toString());
            }
            else if (resourcePath.startsWith("DISASTIGS")) {
                return mgr.isLicensedOption(LicensedOption.DISASTIGS.toString());
            }
            else if (resourcePath.startsWith("CONTROLS-1.0.0")) {
                return featureSet.isLicensedOption(LicensedOption.CENTRICS);
            }
        }
        else if (resourceGroup.equalsIgnoreCase("global") || resourceGroup.startsWith("silo:")) {
            // The "silo:" prefix is case-sensitive, while "global" is not.
            return mgr.isLicensedOption(LicensedOption.APECUSTOMPOL.toString());
        }

        // The user is not licensed to modify the resource.
        return false;
    }

    /**
     * Is the policy benchmark in a licensed category and is the license valid for the platform?
     *
     * @param b
     *            The benchmark to check.
     * @param featureSet
     *            The current feature set to check against.
     * @return <code>true</code> If the benchmark is in a licensed category.
     */
    @Override
    public boolean isLicensedPolicyBenchmark(PolicyBenchmark b, IFeatureSet<ReportTemplateID> featureSet)
    {
        if (featureSet == null) {
            return true;
        }
        // The options are copied into a HashSet for the contains lookups that follow.
        return isLicensedPolicyBenchmark(b, new HashSet<LicensedOption>(featureSet.getLicensedOptions()));
    }

    /**
     * Test if the policy benchmark is from a licensed category.
     *
     * @param benchmark
     *            Reference to a Policy Benchmark object to check. Cannot be <code>null</code>.
     * @param licensedOptions A set or list of licensed options specific to the corresponding benchmark / policy archive
     *                        or null to skip the license check.
     * @return <code>true</code> if the benchmark is licensed, or <code>false</code> if not. This includes the
     *         Policy Engine V2 tests.
     */
    @Override
    public boolean isLicensedPolicyBenchmark(PolicyBenchmark benchmark, Collection<LicensedOption> licensedOptions)
    {
        if (benchmark == null) {
            throw new IllegalArgumentException("Policy Benchmark cannot be null.");
        }
        // A null collection skips the check entirely. An empty one fails the POLICYENGINEV2 test.
        if (licensedOptions == null) {
            return true;
        }

        if (!isLicensedForPolicyEngineV2(licensedOptions)) {
            return false;
        }

        String archiveName = benchmark.getArchiveName();
        if (archiveName == null) {
            return false;
        }
        // FDCC needs an exact archive name; the other archives match by prefix. These only apply
        // to global benchmarks. Non-global benchmarks, and global ones with unmatched names, fall
        // through to the APECUSTOMPOL check.
        if (benchmark.isGlobal() && archiveName.contentEquals("FDCC-1.2.1.0")) {
            return licensedOptions.contains(LicensedOption.FDCC);

        }
        if (benchmark.isGlobal() && archiveName.startsWith("USGCB")) {
            return licensedOptions.contains(LicensedOption.USGCB);

        }
        if (benchmark.isGlobal() && archiveName.startsWith("CIS")) {
            return licensedOptions.contains(LicensedOption.CIS);

        }
        if (benchmark.isGlobal() && archiveName.startsWith("DISASTIGS")) {
            return licensedOptions.contains(LicensedOption.DISASTIGS);
        }
        // Default for silo / local archives -- can have APE custom pol.
        if (licensedOptions.contains(LicensedOption.APECUSTOMPOL))
            return true;

        return false;
    }

    /**
     * Is the Policy Category in a licensed category and is the license valid for the platform?
     *
     * @param id
     *            The ID of the Category to check. This may be a global or Silo's.
     * @param siloId
     *            The ID of the Silo. If null then the system feature set will be used.
     *
     * @return <code>true</code> If the category is licensed.
     */
    public boolean isLicensedCategory(PolicyCategoryID id, SiloID siloId)
    {
        // If no feature set can be found for the silo, the category counts as licensed.
        boolean isLicensed = true;

        IFeatureSet<ReportTemplateID> featureSet = getFeatureSet(siloId);
        if (featureSet != null) {
            if (!isLicensedForPolicyEngineV2(featureSet)) {
                isLicensed = false;
            }
            else if (id.equals(PolicyCategoryID.FDCC_CATEGORYID) && !featureSet.isFDCCSupported()) {
                isLicensed = false;
            }
            else if (id.equals(PolicyCategoryID.USGCB_CATEGORYID) && !featureSet.isUSGCBSupported()) {
                isLicensed = false;
            }
            else if (id.equals(PolicyCategoryID.CIS_CATEGORYID) && !featureSet.isCISSupported()) {
                isLicensed = false;
            }
            else if (id.equals(PolicyCategoryID.DISASTIGS_CATEGORYID) && !featureSet.isDISASupported()) {
                isLicensed = false;
            }
            else if (id.equals(PolicyCategoryID.CONTROLS_CATEGORYID) && !featureSet.isLicensedOption(LicensedOption.CENTRICS)) {
                isLicensed = false;
            }
            else if (!PolicyCategory.GLOBAL_CATEGORY_IDS.contains(id) && !(featureSet.isAPECustomPolicySupported())) {
                isLicensed = false;
            }

            LoggerConstants.DEFAULT_LOGGER.debug("Category \"{}\" is licensed: {}", id, isLicensed);
        }

        return isLicensed;
    }

    /**
     * Is the policy engine V2 features licensed?
     *
     * @param featureSet
     *            The licensed options to check.
     *
     * @return <code>true</code> if the engine is licensed and false if it is not licensed.
     */
    public boolean isLicensedForPolicyEngineV2(Collection<LicensedOption> featureSet)
    {
        if (!featureSet.contains(LicensedOption.POLICYENGINEV2)) {
            return false;
        }
        return true;
    }

    /**
     * Is the editor feature available?
     *
     * @param siloId
     *            The Silo Id of the silo to check -- if null then check the product.
     * @return <code>true</code> if the Editor capability is enabled and <code>false<code> if it is not.
     *
     */
    public boolean isLicensedForEditor(SiloID siloId)
    {
        IFeatureSet<ReportTemplateID> featureSet = getFeatureSet(siloId);
        // Both checks return false for a null feature set. So an unknown silo gets no editor,
        // unlike isLicensedForCustomContent, which allows it.
        return isLicensedForPolicyEngineV2(featureSet) && isLicensedForEditor(featureSet);
    }

    /**
     * Is the Policy Engine V2 license an option on this platform?
     *
     * @return <code>true</code> if the Policy Engine V2 license
     */
    public boolean isBaseInstallLicensedForPolicyEngineV2()
    {
        if (m_licMgr != null) {
            // Reads options straight from the non-revoked licenses, bypassing FeatureSet. The
            // comparison is exact and case-sensitive.
            Iterator<String> it = m_licMgr.getLicensedOptions().iterator();
            while (it.hasNext()) {
                if (it.next().contentEquals(LicensedOption.POLICYENGINEV2.toString())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Is the Policy Engine V2 license an option on this platform based on the Silo?
     *
     * @param siloId
     *            The ID of the Silo or null for all Silo's.
     * @return <code>true</code> if the Policy Engine V2 license
     */
    public boolean isLicensedForPolicyEngineV2(SiloID siloId)
    {
        IFeatureSet<ReportTemplateID> featureSet = getFeatureSet(siloId);
        return isLicensedForPolicyEngineV2(featureSet);
    }

    /**
     * Is a custom policy report being run on a licensed platform?
     *
     * @param siloId
     *            The ID of the Silo or null for all Silo's.
     *
     * @return <code>true</code> if custom policies can be run, <code>false</code> if not.
     */
    @Override
    public boolean isLicensedForCustomContent(SiloID siloId)
    {
        IFeatureSet<ReportTemplateID> featureSet = getFeatureSet(siloId);
        // If the silo has no feature set, custom content is allowed.
        return isLicensedForCustomContent(featureSet);
    }

    /**
     * Is the policy engine V2 features licensed?
     *
     * @param featureSet
     *            The feature set to check.
     *
     * @return <code>true</code> if the engine is licensed and false if it is not licensed.
     */
    private boolean isLicensedForPolicyEngineV2(IFeatureSet<ReportTemplateID> featureSet)
    {
        // A null feature set means the engine is not licensed.
        boolean isLicensed = false;
        if (featureSet != null) {
            isLicensed = featureSet.isPolicyEngineV2Supported();
        }

        if (!isLicensed) {
            LoggerConstants.DEFAULT_LOGGER.debug("Not licensed for Policy Engine V2.");
        }

        return isLicensed;
    }

    /**
     * Is the editor feature available?
     *
     * @param featureSet
     *            The feature set to check.
     * @return <code>true</code> if the Editor capability is enabled and <code>false<code> if it is not.
     *
     */
    private boolean isLicensedForEditor(IFeatureSet<ReportTemplateID> featureSet)
    {
        return (featureSet != null && featureSet.isEditorSupported());
    }

    private IFeatureSet<ReportTemplateID> getFeatureSet(SiloID siloId)
    {
        // Entries are never removed or refreshed. Licensing changes for a silo are seen only after
        // clear and init create a new instance. If the silo lookup throws a RuntimeException, the
        // resulting null is cached.
        IFeatureSet<ReportTemplateID> featureSet = m_featureSets.get(siloId);
        if (featureSet == null) {
            if (siloId == null) {
                featureSet = FeatureSet.getFeatureSet();
            }
            else {
                try {
                    featureSet = SiloFeatureSet.getSiloFeatureSet(siloId);
                }
                catch (RuntimeException e) {
                    // There is no feature set.
                }
            }
            m_featureSets.put(siloId, featureSet);
        }

        return featureSet;
    }
}
