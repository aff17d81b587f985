/*
 * Builds and caches per-silo views of the product license, each one narrowing the global
 * FeatureSet by the silo's profile and limits. A static builder must be installed with
 * setDependencyBuilder before the first lookup. getSiloFeatureSet then checks a synchronized cache
 * keyed by SiloID, and on a miss it runs the private constructor. That constructor pulls
 * repositories from the builder, loads the silo and its profile, and precomputes the allowed
 * report templates and the user limit. Most feature checks delegate straight to the base
 * FeatureSet, while module checks go through a lazily cached list of licensed options filtered by
 * the profile.
 */
package com.belbeno.nexpose.editions;

import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.ILogSink;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileLicenseModule;
import com.belbeno.nex.nsc.silo.SiloProfileReportTemplate;
import com.belbeno.nex.nsc.silo.SiloProfileRepository;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nexpose.report.ReportTemplateRepository;
import com.belbeno.nexpose.report.service.ReportLicenseChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SiloFeatureSet implements IFeatureSet<ReportTemplateID>
{
    /**
     * Supplies the repositories that the constructor looks up by class; it is static and shared by
     * every instance, so it must be set before any silo is loaded.
     */
    private static ISiloFeatureSetDependencyBuilder      ms_dependencyBuilder;

    /**
     * The silo's own user cap, read from the Silo at load; getMaxUsers takes the smaller of this
     * and the base license cap.
     */
    private int                                          m_maxUsers;

    private SiloProfile                                  m_siloProfile;

    /**
     * Filled lazily by getLicensedOptions; it starts as the immutable empty list and stays empty
     * when the silo yields no modules, in which case it is recomputed on each call.
     */
    private List<LicensedOption>                         m_supportedModules;

    /**
     * Template IDs that passed both the report license check and the base license during
     * construction; licenseContainsTemplate requires membership here.
     */
    private List<ReportTemplateID>                       m_allowedBuiltInReportTemplates;

    /**
     * The global license that this silo view narrows; it is null for instances made by the public
     * no-arg constructor alone.
     */
    private FeatureSet                                   m_baseFeatureSet;

    /**
     * Shared across threads; getSiloFeatureSet also takes the map's own lock so that lookup and
     * build happen as one step.
     */
    private static Map<SiloID, IFeatureSet<ReportTemplateID>> ms_featureSetCache = Collections
            .synchronizedMap(new HashMap<SiloID, IFeatureSet<ReportTemplateID>>());

    public static IFeatureSet<ReportTemplateID> getSiloFeatureSet(SiloID siloID)
    {
        if (null == siloID)
        {
            throw new IllegalArgumentException("Silo ID cannot be null.");
        }

        IFeatureSet<ReportTemplateID> siloFeatureSet = null;

        // Holding the map's lock across both get and populate means two threads missing the same
        // ID build it only once; the nested put reenters the same lock.
        synchronized (ms_featureSetCache)
        {
            siloFeatureSet = ms_featureSetCache.get(siloID);

            if (null == siloFeatureSet)
            {
                // A construction failure propagates as RuntimeException, or as
                // IllegalStateException when no builder is set, and nothing is cached.
                siloFeatureSet = populateSiloFeatureSet(siloID);
            }
        }

        return siloFeatureSet;
    }

    /**
     * Always builds a fresh instance and replaces any cached one, so calling it directly reloads a
     * silo's profile and limits.
     */
    public static SiloFeatureSet populateSiloFeatureSet(SiloID siloID)
    {
        SiloFeatureSet siloFS = new SiloFeatureSet(siloID);
        ms_featureSetCache.put(siloID, siloFS);

        return siloFS;
    }

    public static void removeSiloFeatureSet(SiloID siloID)
    {
        ms_featureSetCache.remove(siloID);
    }

    public static void clearFeatureSetCache()
    {
        ms_featureSetCache.clear();
    }

    @Deprecated
    public static void addFeatureSet(SiloID siloID, IFeatureSet<ReportTemplateID> featureSet)
    {
        // Stores any implementation as given, bypassing the silo lookup; later getSiloFeatureSet
        // calls return it unchanged.
        ms_featureSetCache.put(siloID, featureSet);
    }

    public SiloFeatureSet()
    {
        m_maxUsers = 0;
        m_supportedModules = Collections.emptyList();
        // Mutable so that the private constructor can append templates to it.
        m_allowedBuiltInReportTemplates = new ArrayList<ReportTemplateID>();
    }

    @Override
    public String getEdition()
    {
        return m_baseFeatureSet.getEdition();
    }

    public String getDefaultEdition()
    {
        return m_baseFeatureSet.getDefaultEdition();
    }

    @Override
    public boolean isMultiTenantSupported()
    {
        return m_baseFeatureSet.isMultiTenantSupported();
    }

    @Override
    public boolean isEnginePoolSupported()
    {
        return m_baseFeatureSet.isEnginePoolSupported();
    }

    public boolean isInterleavingPoolEnabled()
    {
        return m_baseFeatureSet.isInterleavingPoolEnabled();
    }

    public boolean isNextGenerationEnginePoolSupported()
    {
        return m_baseFeatureSet.isNextGenerationEnginePoolSupported();
    }

    public boolean isNextGenerationEnginePoolSupported(ILogSink logger)
    {
        return m_baseFeatureSet.isNextGenerationEnginePoolSupported(logger);
    }

    @Override
    public boolean isVirtualScanningSupported()
    {
        return m_baseFeatureSet.isVirtualScanningSupported();
    }

    @Override
    public boolean licenseContainsTemplate(ReportTemplateID templateID)
    {
        // A template must be licensed globally and must also appear in the silo's filtered list;
        // if either check fails, the result is false.
        if(!m_baseFeatureSet.licenseContainsTemplate(templateID))
        {
            return false;
        }
        return m_allowedBuiltInReportTemplates.contains(templateID);
    }

    @Override
    public boolean isEval()
    {
        return m_baseFeatureSet.isEval();
    }

    @Override
    public int getMaxUsers()
    {
    	// For example, a base cap of 50 and a silo cap of 10 yields 10; the silo cap stays 0 until
    	// construction reads it.
    	return Math.min(m_baseFeatureSet.getMaxUsers(), m_maxUsers);
    }

    /**
     * @return indicates if we license concurrent user logins or not
     */
    public boolean isConcurrentUserLoginSupported()
    {
        return m_baseFeatureSet.isConcurrentUserLoginSupported();
    }

    @Override
    public boolean isExternalUserAuthSupported()
    {
        return m_baseFeatureSet.isExternalUserAuthSupported();
    }

    @Override
    public boolean isCustomRolesSupported()
    {
        return m_baseFeatureSet.isCustomRolesSupported();
    }

    public boolean isAPISupported()
    {
        return m_baseFeatureSet.isAPISupported();
    }

    public boolean isScanEnginesSupported()
    {
        return m_baseFeatureSet.isScanEnginesSupported();
    }

    public boolean isCustomDatastoreSupported()
    {
        return m_baseFeatureSet.isCustomDatastoreSupported();
    }

    @Override
    public boolean isExportingSupported()
    {
        return m_baseFeatureSet.isExportingSupported();
    }

    @Override
    public boolean isReportDistributionSupported()
    {
        return m_baseFeatureSet.isReportDistributionSupported();
    }

    public boolean isReportCopyOnServerSupported()
    {
        return m_baseFeatureSet.isReportCopyOnServerSupported();
    }

    public boolean isEarlyAccessSupported()
    {
        return m_baseFeatureSet.isEarlyAccessSupported();
    }

    @Override
    public boolean isSmtpRelayServerSupported()
    {
        return m_baseFeatureSet.isSmtpRelayServerSupported();
    }

    @Override
    public boolean isTicketingSupported()
    {
        return m_baseFeatureSet.isTicketingSupported();
    }

    @Override
    public boolean isAlertingSupported()
    {
        return m_baseFeatureSet.isAlertingSupported();
    }

    @Override
    public boolean isCustomScanTemplatesSupported()
    {
        return m_baseFeatureSet.isCustomScanTemplatesSupported();
    }

    public boolean isCustomReportTemplatesSupported()
    {
        return m_baseFeatureSet.isCustomReportTemplatesSupported();
    }

    @Override
    public boolean isUploadReportTemplatesSupported()
    {
        return m_baseFeatureSet.isUploadReportTemplatesSupported();
    }

    public boolean isPerpetualSupported()
    {
        return m_baseFeatureSet.isPerpetualSupported();
    }

    public boolean isCustomRiskModelsSupported()
    {
        return m_baseFeatureSet.isCustomRiskModelsSupported();
    }

    public boolean isHostedEngineSupported()
    {
        return m_baseFeatureSet.isHostedEngineSupported();
    }

    public boolean allowsAllBuiltInReportTemplates()
    {
        if(!m_baseFeatureSet.allowsAllBuiltInReportTemplates())
        {
            return false;
        }
        // True only when both the base license and the silo profile grant every built-in template.
        return m_siloProfile.isAllReportTemplates();
    }

    @Override
    public boolean isPolicyEngineV2Supported()
    {
        return isLicensedOption(LicensedOption.POLICYENGINEV2);
    }

    @Override
    public boolean isAPECustomPolicySupported()
    {
        return isLicensedOption(LicensedOption.APECUSTOMPOL);
    }

    @Override
    public boolean isFDCCSupported()
    {
        return isLicensedOption(LicensedOption.FDCC);
    }
    @Override
    public boolean isUSGCBSupported()
    {
        return isLicensedOption(LicensedOption.USGCB);
    }
    @Override
    public boolean isEditorSupported()
    {
        return isLicensedOption(LicensedOption.EDITOR);
    }
    @Override
    public boolean isExposureAnalyticsSupported()
    {
        // The INSIGHT_VM module enables this feature as well as its own dedicated module; the next
        // two methods follow the same pattern.
        return isLicensedOption(LicensedOption.INSIGHT_VM) || isLicensedOption(LicensedOption.EXPOSURE_ANALYTICS);
    }
    public boolean isRemediationAnalyticsSupported()
    {
        return isLicensedOption(LicensedOption.INSIGHT_VM) || isLicensedOption(LicensedOption.REMEDIATION_ANALYTICS);
    }
    public boolean isAgentsSupported()
    {
        return isLicensedOption(LicensedOption.INSIGHT_VM) || isLicensedOption(LicensedOption.AGENTS);
    }
    @Override
    public boolean isCISSupported()
    {
        return isLicensedOption(LicensedOption.CIS);
    }
    @Override
    public boolean isDISASupported()
    {
        return isLicensedOption(LicensedOption.DISASTIGS);
    }
    @Override
    public boolean isDynamicSiteSupported()
    {
        // Either the virtualization module or the mobile module enables dynamic sites.
        return isLicensedOption(LicensedOption.VIRTUALIZATION) || isLicensedOption(LicensedOption.MOBILE);
    }
    public boolean isMobileSiteSupported()
    {
        return isLicensedOption(LicensedOption.MOBILE);
    }

    /**
     * This should only ever be called in populateSiloFeatureSet
     * @param siloID
     */
    private SiloFeatureSet(SiloID siloID)
    {
        // Runs the defaults first so the template list exists before the loop below adds to it.
        this();
        // This check sits outside the try, so a missing builder surfaces as IllegalStateException
        // rather than being wrapped.
        if (ms_dependencyBuilder == null)
        {
            throw new IllegalStateException("The silofeatureset dependency builder was never setup.");
        }

        // Captured once here and used by every delegating getter on this instance, whereas
        // getLicensedOptions fetches the global set afresh.
        m_baseFeatureSet = FeatureSet.getFeatureSet();
        ReportLicenseChecker templateLicenseChecker = new ReportLicenseChecker(m_baseFeatureSet);
        try
        {
            // Dependencies are keyed by their class; a wrong-typed entry fails the cast below with
            // ClassCastException, which is then wrapped.
            Map<Class<?>, Object> dependencies = ms_dependencyBuilder.buildDependencies(siloID);

            SiloRepository sr = SiloRepository.class.cast(dependencies.get(SiloRepository.class));
            Silo silo = sr.getSilo(siloID);

            if (null == silo)
            {
                // Thrown inside the try, so callers see it as the cause of the wrapping
                // RuntimeException.
                throw new IllegalArgumentException(siloID.getID() + " does not exist.");
            }

            SiloProfileRepository spr = SiloProfileRepository.class.cast(dependencies.get(SiloProfileRepository.class));
            m_siloProfile = spr.findSiloProfile(silo.getProfileID());

            Collection<SiloProfileReportTemplate> spReportTemplates;
            // When all templates are allowed, the candidates come from the profile repository
            // rather than from the profile itself; a null collection leaves the allowed set empty.
            if(m_siloProfile.isAllReportTemplates())
            {
                spReportTemplates = spr.getAllReportTemplates();
            } else
            {
                spReportTemplates = m_siloProfile.getReportTemplates();
            }

            if(null != spReportTemplates)
            {
                ReportTemplateRepository rtr = ReportTemplateRepository.class.cast(dependencies.get(ReportTemplateRepository.class));
                for(SiloProfileReportTemplate spReportTemplate : spReportTemplates)
                {
                    ReportTemplateID templateID = spReportTemplate.getID();
                    // A template is kept only if the report license checker accepts it and the
                    // base license either allows all built-ins or names this ID.
                    if(templateLicenseChecker.isReportTemplateLicensed(rtr.getReportTemplate(templateID)))
                    {
                        if(m_baseFeatureSet.allowsAllBuiltInReportTemplates() || m_baseFeatureSet.licenseContainsTemplate(templateID))
                        {
                            m_allowedBuiltInReportTemplates.add(templateID);
                        }
                    }
                }
            }

            m_maxUsers = silo.getMaxUsers();
        }
        catch (Throwable e)
        {
            // Every failure, including the missing-silo case, is rethrown with the original as its
            // cause; the instance never reaches the cache because the exception escapes the
            // constructor.
            throw new RuntimeException("Failed to load silo feature set.", e);
        }
    }

    @Override
    public List<LicensedOption> getLicensedOptions()
    {
        // Returns the cached list after the first nonempty result; an empty result is computed
        // again on every call.
        if(!m_supportedModules.isEmpty())
        {
            return m_supportedModules;
        }

        List<LicensedOption> allLicensedOptions = FeatureSet.getFeatureSet().getLicensedOptions();
        List<LicensedOption> siloLicensedOptions = new ArrayList<LicensedOption>();
        // When the profile grants every module, the list the base license returned is used as is,
        // without filtering.
        if(m_siloProfile.isAllLicenseModules())
        {
            siloLicensedOptions = allLicensedOptions;
        }
        else
        {
            Collection<SiloProfileLicenseModule> siloProfileLicenseModules = m_siloProfile.getLicenseModules();
            for (SiloProfileLicenseModule siloProfileLicenseModule : siloProfileLicenseModules)
            {
                String licenseModuleID = siloProfileLicenseModule.getID();
                // Profile module IDs are mapped through LicensedOption.valueOf and kept only if
                // the global license also has them; for example, profile modules {A, B} against
                // global {B, C} keep just B.
                if(allLicensedOptions.contains(LicensedOption.valueOf(licenseModuleID)))
                {
                    siloLicensedOptions.add(LicensedOption.valueOf(licenseModuleID));
                }
            }
        }
        if(m_supportedModules.isEmpty())
        {
            m_supportedModules = siloLicensedOptions;
        }

        return m_supportedModules;
    }

    @Override
    public boolean isLicensedOption(LicensedOption licenseModuleID)
    {
        List<LicensedOption> supportedModules = getLicensedOptions();

        // Goes through getLicensedOptions, so the first module check on an instance triggers the
        // profile filtering.
        return supportedModules != null && supportedModules.contains(licenseModuleID);
    }

    public static void setDependencyBuilder(ISiloFeatureSetDependencyBuilder siloFSDepBuilder)
    {
        // Affects only instances built afterward; cached instances keep the repositories they were
        // built from.
        ms_dependencyBuilder = siloFSDepBuilder;
    }
}
