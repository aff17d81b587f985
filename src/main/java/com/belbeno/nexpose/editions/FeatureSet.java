/*
 * Turns the license manager's status and licensed option names into one snapshot of the edition,
 * user limit, feature flags, module list and allowed built-in report templates. Only
 * getFeatureSet(ILicenseManager) creates a snapshot: it fills a fresh instance, publishes it in a
 * static field, records customer IDs and clears the silo cache. getFeatureSet() then hands back
 * the last published snapshot. The query methods only read that snapshot, mostly from boolean
 * flags or by membership in the module list, with edition-name shortcuts for Cloud and InsightVM.
 */
package com.belbeno.nexpose.editions;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.editions.Category;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.license.LicenseStatus;
import com.belbeno.log.ILogSink;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.license.ILicense;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.report.BuiltinReportTemplates;
import com.belbeno.util.PropertyUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * FeatureSet is the predominant place to find information on what additional
 * product features and software modules are supported by the customer's
 * license.
 *
 */
public class FeatureSet implements IFeatureSet<ReportTemplateID>
{	
	/**
	 * Edition names are stored in m_edition and compared with equals; several queries test CLOUD
	 * and INSIGHT_VM, so changing a value changes their results.
	 */
	public static final String INSIGHT_VM = "InsightVM";
	public static final String ENTERPRISE = "Enterprise";
	public static final String EXPRESS = "Express";
	public static final String COMMUNITY = "Community";
	public static final String CLOUD = "Cloud";
	/**
	 * Lowercase marker for no edition; getDefaultEdition maps it to ENTERPRISE for display.
	 */
	public static final String UNLICENSED = "unlicensed";
	/**
	 * Property key read by isNextGenerationEnginePoolSupported; a missing property counts as true.
	 */
	private static final String USE_NEXT_GENERATION_ENGINE_POOL = "com.belbeno.nexpose.scan.usescanpool";
	/**
	 * The last snapshot published by getFeatureSet(ILicenseManager); it stays null until that
	 * method has run once.
	 */
	private static FeatureSet ms_featureSet = null;
	/**
	 * The initial values below are what an unlicensed or expired snapshot keeps, because the build
	 * skips every assignment in that case: edition unlicensed, zero users, and every flag false.
	 */
	private String m_edition = UNLICENSED;
	private boolean m_eval = false;
	private int m_maxUsers = 0;

	private boolean m_supportsConcUserLogin = false;
	private boolean m_supportsExternalUserAuth = false;
	private boolean m_supportsCustomRoles = false;
	private boolean m_supportsAPI = false;
	private boolean m_supportsScanEngines = false;
	private boolean m_supportsCustomDatastore = false;
	private boolean m_supportsExporting = false;
	private boolean m_supportsReportDistribution = false;
	private boolean m_supportsReportCopyOnServer = false;
	private boolean m_supportsSmtpRelayServer = false;
	private boolean m_supportsTicketing = false;
	private boolean m_supportsAlerting = false;
	private boolean m_supportsCustomScanTemplates = false;
	private boolean m_supportsCustomReportTemplates = false;
	private boolean m_supportsCustomRiskModels = false;
	private boolean m_accessAllBuiltInTemplates = false;
	private boolean m_supportsHostedEngine = false;
	private boolean m_supportsPerpetual = false;

	/**
	 * An immutable empty list until a licensed build replaces it with an unmodifiable list, so
	 * callers can never add to it.
	 */
	private List<LicensedOption> m_supportedModules = Collections.emptyList();
	/**
	 * Static and shared by every snapshot; setCustomerIDs only appends to it and nothing here
	 * clears it, so IDs from earlier builds remain.
	 */
	private static List<String> m_customerIds = new ArrayList<>();

	/**
	 * Stays an empty mutable list for unlicensed snapshots; licensed builds replace it with an
	 * unmodifiable list.
	 */
	private List<ReportTemplateID> m_allowedBuiltInReportTemplates = new ArrayList<>();

	/**
	 * Returns the last published snapshot without rebuilding it; the result is null if
	 * getFeatureSet(ILicenseManager) has not been called yet.
	 */
	public static FeatureSet getFeatureSet()
	{
		return ms_featureSet;
	}

	/**
	 * Builds into a local instance and fills it completely before it becomes visible. The steps
	 * run in this order: read the status, decide whether features apply, pick the edition, merge
	 * the licensed options, then publish, record customer IDs and clear the silo cache.
	 */
	public static FeatureSet getFeatureSet(ILicenseManager lm)
	{
		FeatureSet newFS = new FeatureSet();

		// This status leaves out the perpetual option, which is checked separately below so that
		// an expired license can still unlock features.
		LicenseStatus status = lm.getLicenseStatusWithoutPerpetual();
		LoggerConstants.DEFAULT_LOGGER.debug("License status is {}.", status != null ? status.toString() : "");

		// Must run before the status test, which reads m_supportsPerpetual.
		if (lm.isLicensedOption("PERPETUAL"))
		{
		    //"Supports Perpetual Override" 
		    newFS.m_supportsPerpetual = true;
		}
		
		// Example: status EXPIRED with PERPETUAL licensed sets m_supportsPerpetual to true, so
		// this test is false and features are set up; EXPIRED without PERPETUAL keeps the
		// unlicensed defaults. A null status matches neither case and takes the licensed branch.
		if ((status == LicenseStatus.UNLICENSED) ||
			((status == LicenseStatus.EXPIRED) && !newFS.m_supportsPerpetual))
		{
			/*
			 * The license is unlicensed, or expired without a perpetual override. Don't set up any values here.
			 */
		}
		else
		{
			// Options the edition grants by default; licensed option names are merged in after the
			// edition is chosen.
			List<LicensedOption> tmpOptions = new ArrayList<LicensedOption>();

			// Templates every licensed edition may use; the edition branches append more.
			List<ReportTemplateID> tmpBuiltInTemplates = new ArrayList<>(2);
			tmpBuiltInTemplates.add(BuiltinReportTemplates.TOP_RISKIEST_ASSETS_ID);
			tmpBuiltInTemplates.add(BuiltinReportTemplates.TOP_VULNERABLE_ASSETS_ID);
			tmpBuiltInTemplates.add(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_ID);
			tmpBuiltInTemplates.add(BuiltinReportTemplates.PRIORITIZED_REMEDIATIONS_WITH_DETAILS_ID);
            tmpBuiltInTemplates.add(BuiltinReportTemplates.VULNERABILITY_TRENDS_ID);
            tmpBuiltInTemplates.add(BuiltinReportTemplates.VULNERABILITY_EXCEPTIONS_ID);
            tmpBuiltInTemplates.add(BuiltinReportTemplates.DISCOVERED_ASSETS_ID);

			if(lm.isLicensedOption("EARLY_ACCESS"))
			{   
			    //"Supports Early Access Override" 
				tmpOptions.add(LicensedOption.EARLY_ACCESS);
			}

			// The "COMMUNITY" licensed option is checked before "EXPRESS".
			if(lm.isLicensedOption("COMMUNITY"))
			{
				// Only the first matching option in this chain decides the edition, so a license
				// with both COMMUNITY and CLOUD becomes Community. The flags set to false here
				// already default to false.
				newFS.m_edition	= COMMUNITY;
				newFS.m_supportsAPI = true;
			    newFS.m_maxUsers = 1;
				newFS.m_supportsExporting = false;
				newFS.m_supportsReportDistribution = false;
				newFS.m_supportsReportCopyOnServer = false;
			    newFS.m_supportsTicketing = false;
				newFS.m_supportsCustomScanTemplates = false;
			    /*  Report Templates configurations */
				tmpBuiltInTemplates.add(BuiltinReportTemplates.EXECUTIVE_OVERVIEW_TEMPLATE_ID);
				tmpBuiltInTemplates.add(BuiltinReportTemplates.AUDIT_REPORT_TEMPLATE_ID);
			    // Community instead relies on the two extra template IDs added just above.
			    newFS.m_accessAllBuiltInTemplates = false;
			} // End COMMUNITY
			else if(lm.isLicensedOption("EXPRESS"))
			{
				// Express sets only these four fields; API, scan engines, exporting and the other
				// flags keep their false defaults.
				newFS.m_edition	= EXPRESS; 
				newFS.m_maxUsers = 3;
			    newFS.m_accessAllBuiltInTemplates = true;
			    newFS.m_supportsHostedEngine = true;
			} 
			else if (lm.isLicensedOption("CLOUD"))
			{ 
				newFS.m_edition	= CLOUD;
				// Cloud uses the largest int as its user limit. Unlike Enterprise, it disables
				// report copy on server, SMTP relay and hosted engine, and it adds no extra report
				// template.
				newFS.m_maxUsers = Integer.MAX_VALUE;
				newFS.m_supportsConcUserLogin = true;
				newFS.m_supportsExternalUserAuth = true;  /*"Supports External User Authentication Override"*/
				newFS.m_supportsCustomRoles = true;
				newFS.m_supportsAPI = true;
				newFS.m_supportsScanEngines = true;
				newFS.m_supportsCustomDatastore = true;
				newFS.m_supportsExporting = true;
				newFS.m_supportsReportDistribution = true;
				newFS.m_supportsReportCopyOnServer = false;
				newFS.m_supportsSmtpRelayServer = false;
				newFS.m_supportsTicketing = true;
				newFS.m_supportsAlerting = true;
				newFS.m_supportsCustomReportTemplates = true;
				newFS.m_supportsCustomScanTemplates = true;
				newFS.m_supportsCustomRiskModels = true;
				newFS.m_accessAllBuiltInTemplates = true;
				newFS.m_supportsHostedEngine = false;
			} //End CLOUD
			else if(lm.isLicensedOption("MULTITENANCY"))
			{
				// MULTITENANCY gives the Enterprise edition name. The MULTITENANCY module itself
				// is added by the option loop below, and that module is what
				// isMultiTenantSupported checks.
				newFS.m_edition	= ENTERPRISE;
				newFS.m_maxUsers = Integer.MAX_VALUE;
				newFS.m_supportsConcUserLogin = true;
				newFS.m_supportsExternalUserAuth = true;  /*"Supports External User Authentication Override"*/
				newFS.m_supportsCustomRoles = true;
				newFS.m_supportsAPI = true;
				newFS.m_supportsScanEngines = true;
				newFS.m_supportsCustomDatastore = true;
				newFS.m_supportsExporting = true;
				newFS.m_supportsReportDistribution = true;
				// Differs from the fallback Enterprise branch only in disabling report copy on
				// server and SMTP relay and in granting no default options.
				newFS.m_supportsReportCopyOnServer = false;
				newFS.m_supportsSmtpRelayServer = false;
				newFS.m_supportsTicketing = true;
				newFS.m_supportsAlerting = true;
				newFS.m_supportsCustomScanTemplates = true;
				newFS.m_supportsCustomReportTemplates = true;
				newFS.m_supportsCustomRiskModels = true;
				newFS.m_accessAllBuiltInTemplates = true;
				newFS.m_supportsHostedEngine = true;
		
				/* Report Templates */
				tmpBuiltInTemplates.add(BuiltinReportTemplates.BASIC_VULNERABILITY_CHECK_DATA_TEMPLATE_ID);
			}
			else if(lm.isLicensedOption(LicensedOption.INSIGHT_VM.name()))
			{
				// Matched by the enum constant's name, and it disables ticketing and grants
				// POLICYSCAN by default. The exposure analytics, remediation analytics and agents
				// queries treat this edition as having those modules.
				newFS.m_edition	= INSIGHT_VM;
				newFS.m_maxUsers = Integer.MAX_VALUE;
				newFS.m_supportsConcUserLogin = true;
				newFS.m_supportsExternalUserAuth = true;  //"Supports External User Authentication Override"
				newFS.m_supportsCustomRoles = true;
				newFS.m_supportsAPI = true;
				newFS.m_supportsScanEngines = true;
				newFS.m_supportsCustomDatastore = true;
				newFS.m_supportsExporting = true;
				newFS.m_supportsReportDistribution = true;
				newFS.m_supportsReportCopyOnServer = true;
				newFS.m_supportsSmtpRelayServer = true;
				newFS.m_supportsTicketing = false;
				newFS.m_supportsAlerting = true;
				newFS.m_supportsCustomScanTemplates = true;
				newFS.m_supportsCustomReportTemplates = true;
				newFS.m_supportsCustomRiskModels = true;
				newFS.m_accessAllBuiltInTemplates = true;
				newFS.m_supportsHostedEngine = true;
		
				/* Report Templates */
				tmpBuiltInTemplates.add(BuiltinReportTemplates.BASIC_VULNERABILITY_CHECK_DATA_TEMPLATE_ID);
				tmpOptions.add(LicensedOption.POLICYSCAN);
			} 
			else 
			{ 
				// Fallback used when no edition option matched, including licenses that carry none
				// of them.
				newFS.m_edition	= ENTERPRISE;
				newFS.m_maxUsers = Integer.MAX_VALUE;
				newFS.m_supportsConcUserLogin = true;
				newFS.m_supportsExternalUserAuth = true;  /*"Supports External User Authentication Override"*/
				newFS.m_supportsCustomRoles = true;
				newFS.m_supportsAPI = true;
				newFS.m_supportsScanEngines = true;
				newFS.m_supportsCustomDatastore = true;
				newFS.m_supportsExporting = true;
				newFS.m_supportsReportDistribution = true;
				newFS.m_supportsReportCopyOnServer = true;
				newFS.m_supportsSmtpRelayServer = true;
				newFS.m_supportsTicketing = true;
				newFS.m_supportsAlerting = true;
				newFS.m_supportsCustomScanTemplates = true;
				newFS.m_supportsCustomReportTemplates = true;
				newFS.m_supportsCustomRiskModels = true;
				newFS.m_accessAllBuiltInTemplates = true;
				newFS.m_supportsHostedEngine = true;

				/* Report Templates */
				tmpBuiltInTemplates.add(BuiltinReportTemplates.BASIC_VULNERABILITY_CHECK_DATA_TEMPLATE_ID);

				/* Without an ENTERPRISE or OEM option, default to supporting WEBSCAN and POLICYSCAN.
				 */
				if (lm.isLicensedOption("ENTERPRISE") || lm.isLicensedOption("OEM"))
				{
					/*
					 * No default options are added.
					 */
				}
				else
				{
					// These default modules apply only when neither ENTERPRISE nor OEM is
					// licensed; with either of those, only explicitly licensed options count.
					tmpOptions.add(LicensedOption.WEBSCAN);
					tmpOptions.add(LicensedOption.POLICYSCAN);
				}
			}

			// Merges every licensed option name into the module list, skipping names the edition
			// already granted.
			for (final String opt : lm.getLicensedOptions())
			{
				// EVALUATION only sets the eval flag and is never added as a module.
				if("EVALUATION".equals(opt))
				{
					newFS.m_eval = true;
				}
				else 
				{
					try
					{
						// valueOf matches only exact enum constant names, including case.
						final LicensedOption licensedOpt = LicensedOption.valueOf(opt);
						// Prevents duplicates, for example a licensed POLICYSCAN when the
						// InsightVM branch already added it.
						if (!tmpOptions.contains(licensedOpt))
						{
							// COSMO is not added itself; it adds CENTRICS if that is not present yet.
							if (licensedOpt == LicensedOption.COSMO)
							{
								if (!tmpOptions.contains(LicensedOption.CENTRICS))
								{
									tmpOptions.add(LicensedOption.CENTRICS);
								}
							}
							else
							{
								tmpOptions.add(licensedOpt);
							}
						}
					}
					catch (final IllegalArgumentException ex)
					{
						/*
						 *  Unknown licensed options are ignored.
						 */
					}
				}
			}

			// Runs after the merge so that a licensed VIRTUALIZATION or MOBILE pulls in SONAR; for
			// example, options [MOBILE] end as [MOBILE, SONAR].
			if (tmpOptions.contains(LicensedOption.VIRTUALIZATION) || tmpOptions.contains(LicensedOption.MOBILE))
			{
				tmpOptions.add(LicensedOption.SONAR);
			}

			// Wrapped read-only, so callers of getLicensedOptions get
			// UnsupportedOperationException if they try to change it.
			newFS.m_supportedModules = Collections.unmodifiableList(tmpOptions);

			newFS.m_allowedBuiltInReportTemplates = Collections.unmodifiableList(tmpBuiltInTemplates);
		}

		/*
		 * Only set the feature set after it has been fully populated.
		 */
		ms_featureSet = newFS;
		// Runs for unlicensed builds too, and appends to the static customer ID list.
		setCustomerIDs(lm);

		// Reads the published field, which now holds the instance just built.
		LoggerConstants.DEFAULT_LOGGER.debug("Currently supported modules are {}.", Arrays.toString(ms_featureSet.m_supportedModules.toArray(new LicensedOption[ms_featureSet.m_supportedModules.size()])));

		/*
		 * Clear the cache we might have built
		 */
		SiloFeatureSet.clearFeatureSetCache();

		// The same instance that getFeatureSet() now returns.
		return ms_featureSet;
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#getEdition()
	 */
	@Override
	public String getEdition()
	{
		return m_edition;
	}
	
	/**
	 * Returns the default edition name when the product is unlicensed.
	 * <p>
	 * This method can be used in cases where it is important to return a
	 * reasonable, non-empty, name when the edition is otherwise unknown. A
	 * likely use would be labels on the UI as it does not make sense to show
	 * the user an empty label just because the product is unlicensed.
	 * </p>
	 * 
	 * @return the edition, or a reasonable default edition name
	 */
	public String getDefaultEdition()
	{
		String retVal;
		
		// Example: an unlicensed snapshot reports Enterprise here, while getEdition still returns
		// unlicensed.
		String edition = getEdition();
		if (edition.equals(UNLICENSED))
		{
			retVal = ENTERPRISE;
		}
		else
		{
			retVal = edition;
		}
		
		return retVal;
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isMultiTenantSupported()
	 */
	@Override
	public boolean isMultiTenantSupported() 
	{
		// True for the Cloud edition by name; otherwise true only when MULTITENANCY was merged
		// into the modules.
		return (CLOUD.equals(getEdition()) || (m_supportedModules.contains(LicensedOption.MULTITENANCY)));
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isExposureAnalyticsSupported()
	 */
	@Override
	public boolean isExposureAnalyticsSupported() 
	{
		// The InsightVM edition implies this module even when EXPOSURE_ANALYTICS is not licensed;
		// the next two methods follow the same pattern.
		return (INSIGHT_VM.equals(m_edition)|| (m_supportedModules.contains(LicensedOption.EXPOSURE_ANALYTICS)));
	}
	
    /**
     * @return {Boolean} flag indicating if Remediation Analytics are supported
     * or not.
     */
    public boolean isRemediationAnalyticsSupported()
    {
        return (INSIGHT_VM.equals(m_edition) || (m_supportedModules.contains(LicensedOption.REMEDIATION_ANALYTICS)));
	}

	/**
	 * @return whether or not agents are supported
	 */
    public boolean isAgentsSupported()
    {
        return (INSIGHT_VM.equals(m_edition) || (m_supportedModules.contains(LicensedOption.AGENTS)));
	}
	
	/**
	 * @see com.belbeno.editions.IFeatureSet#isVirtualScanningSupported()
	 */
	@Override
	public boolean isVirtualScanningSupported() {
		// False for unlicensed snapshots, since their module list is empty.
		return m_supportedModules.contains(LicensedOption.VIRTUALSCANNING);
	}
	
	/**
	 * @see com.belbeno.editions.IFeatureSet#isEnginePoolSupported()
	 */
	@Override
	public boolean isEnginePoolSupported() {
		// Cloud edition must always support engine pool
		return "Cloud".equals(getEdition()) || m_supportedModules.contains(LicensedOption.ENGINEPOOL);
	}

	/**
	 * Checks if early access is supported
	 * @return true if early access is supported, false otherwise
	 */
	public boolean isEarlyAccessSupported() 
	{
		return m_supportedModules.contains(LicensedOption.EARLY_ACCESS);
	}

	/**
	 * Engine pool has to be supported and the next generation engine pool property enabled (default true).
	 * 
	 * @return yes, if all conditions are met
	 */
	public boolean isNextGenerationEnginePoolSupported() {
		// Uses a null sink, which the overload below permits.
		return isNextGenerationEnginePoolSupported(null);
	}
	
	/**
	 * Engine pool has to be supported and the next generation engine pool property enabled (default true).
	 * If sink is not null then errors from reading properties will be written into it.
	 * 
	 * @param sink - this can be null
	 * @return true, if all conditions are met
	 */
	public boolean isNextGenerationEnginePoolSupported(final ILogSink sink) {
		// Short-circuits, so the property is read only when engine pool is supported; a missing
		// property counts as enabled.
		return isEnginePoolSupported() && PropertyUtils.getBoolean(USE_NEXT_GENERATION_ENGINE_POOL, true, sink);
	}

	/**
	 * The interleaving pool feature is enabled if engine pool and next generation engine pool are supported.
	 * 
	 * @return true if the interleaving pool is enabled
	 */
	public boolean isInterleavingPoolEnabled() {
		// The first test repeats one made inside isNextGenerationEnginePoolSupported, so the
		// result equals that method's result.
		return isEnginePoolSupported() && isNextGenerationEnginePoolSupported();
	}
	
	/**
	 * @see com.belbeno.editions.IFeatureSet#licenseContainsTemplate(ReportTemplateID)
	 */
	@Override
	public boolean licenseContainsTemplate(ReportTemplateID templateId) {
		// Only the listed IDs count; this method does not consult the
		// allowsAllBuiltInReportTemplates flag, and unlicensed snapshots list none.
		return m_allowedBuiltInReportTemplates.contains(templateId);
	}
	
	/**
	 * @see com.belbeno.editions.IFeatureSet#isEval()
	 */
	@Override
	public boolean isEval()
	{
		// Set only when a licensed build saw the EVALUATION option.
		return m_eval;
	}

	/**
	 * Get the maximum number of users allowed on this system. 
	 * 
	 * @return the maximum number of users
	 */
	@Override
	public int getMaxUsers()
	{
		// 1 for Community, 3 for Express, the largest int for the other licensed editions, and 0
		// when unlicensed.
		return this.m_maxUsers;
	}

	/**
	 * @return Whether or not this edition supports multiple concurrent users
	 */
	public boolean isConcurrentUserLoginSupported()
	{
		return m_supportsConcUserLogin;
	}

	/**
	 * @return Whether or not this edition supports external user authentication
	 */
	@Override
	public boolean isExternalUserAuthSupported()
	{
		return m_supportsExternalUserAuth;
	}

	/**
	 * @return Whether or not this edition supports custom roles
	 */
	@Override
	public boolean isCustomRolesSupported()
	{
		return m_supportsCustomRoles;
	}

	/**
	 * @return Whether or not this edition supports the API
	 */
	public boolean isAPISupported()
	{
		return m_supportsAPI;
	}

	/**
	 * @return Whether or not this edition supports multiple Access Engines
	 */
	public boolean isScanEnginesSupported()
	{
		return m_supportsScanEngines;
	}

	/**
	 * @return Whether or not this edition supports custom datastore
	 */
	public boolean isCustomDatastoreSupported()
	{
		return m_supportsCustomDatastore;
	}

	/**
	 * @return Whether or not this edition supports exporting
	 */
	@Override
	public boolean isExportingSupported()
	{
		return m_supportsExporting;
	}

	/**
	 * @return Whether or not this edition supports report distribution
	 */
	@Override
	public boolean isReportDistributionSupported()
	{
		return m_supportsReportDistribution;
	}

	/**
	 * @return Whether or not this edition supports report copy on server
	 */
	public boolean isReportCopyOnServerSupported()
	{
		return m_supportsReportCopyOnServer;
	}

	/**
	 * @return Whether or not this edition supports SMTP relay server
	 */
	@Override
	public boolean isSmtpRelayServerSupported()
	{
		return m_supportsSmtpRelayServer;
	}

	/**
	 * @return Whether or not this edition supports ticketing
	 */
	@Override
	public boolean isTicketingSupported()
	{
		return m_supportsTicketing;
	}

	/**
	 * @return Whether or not this edition supports alerting
	 */
	@Override
	public boolean isAlertingSupported()
	{
		return m_supportsAlerting;
	}

	/**
	 * @return Whether or not this edition supports custom scan templates
	 */
	@Override
	public boolean isCustomScanTemplatesSupported()
	{
		return m_supportsCustomScanTemplates;
	}

	/**
	 * @return Whether or not this edition supports custom report templates
	 */
	public boolean isCustomReportTemplatesSupported()
	{
		return m_supportsCustomReportTemplates;
	}
	
	/**
	 * Returns perpetual override
	 * @return perpetual
	 */
	public boolean isPerpetualSupported()
	{
	    // True whenever PERPETUAL was licensed, even if the status was not expired.
	    return m_supportsPerpetual;
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isUploadReportTemplatesSupported()
	 */
	@Override
	public boolean isUploadReportTemplatesSupported() {
		// Depends on the CUSTOMREPORTING module, not on m_supportsCustomReportTemplates.
		return m_supportedModules.contains(LicensedOption.CUSTOMREPORTING);
	}

	/**
	 * @return Whether or not this edition supports custom risk models
	 */
	public boolean isCustomRiskModelsSupported()
	{
		return m_supportsCustomRiskModels;
	}

	/**
	 * @return whether or not we support hosted engine.
	 */
	public boolean isHostedEngineSupported()
	{
		return m_supportsHostedEngine;
	}

	/**
	 * @return whether or not all built-in report templates may be accessed.
	 */
	public boolean allowsAllBuiltInReportTemplates()
	{
		return m_accessAllBuiltInTemplates;
	}

	/**
	 * Returns a list of licensed options for the current version of the product
	 * @return the licensed options
	 */
	@Override
	public List<LicensedOption> getLicensedOptions()
	{
		// Returns the stored list itself: read-only after a licensed build and empty when
		// unlicensed.
		return m_supportedModules;
	}
	
	/**
	 * Returns a list of licensed options for the current version of the product filtered by category.
	 *
	 * @param category The category to filter on.
	 * @return The options in the given category licensed by this product.
	 */
	public List<LicensedOption> getLicensedOptions(final Category category)
	{
		// Builds a new mutable list in module order; categories are compared by identity, so a
		// null category returns the options whose category is null.
		final List<LicensedOption> licensedOptions = new ArrayList<>();
		for (final LicensedOption option : m_supportedModules)
		{
			if (category == option.getCategory())
			{
				licensedOptions.add(option);
			}
		}
		return licensedOptions;
	}
	
	/**
	 * Whether or not the product supports the ability to add a deployment product.
	 * @return true if the product can support a deployment
	 */
	public boolean supportsProductDeploys()
	{
		// Returns at the first PRODUCT module or at VIRTUALIZATION; an empty module list gives
		// false.
		for(LicensedOption licopt : m_supportedModules)
		{
			/*
			 * As long as we have one Category.PRODUCT module, we don't care what else we have.
			 */
			if (licopt.getCategory() == Category.PRODUCT)
			{
				return true;
			}
			else if (licopt == LicensedOption.VIRTUALIZATION)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isLicensedOption(LicensedOption)
	 */
	@Override
	public boolean isLicensedOption(LicensedOption opt)
	{
		// Checks membership in the merged list only, so edition-implied features such as the
		// InsightVM analytics are not reported here unless they were licensed or granted by
		// default.
		return m_supportedModules.contains(opt);
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isPolicyEngineV2Supported()
	 */
	@Override
	public boolean isPolicyEngineV2Supported()
	{
		return m_supportedModules.contains(LicensedOption.POLICYENGINEV2);
	}


	/**
	 * @see com.belbeno.editions.IFeatureSet#isAPECustomPolicySupported()
	 */
	@Override
	public boolean isAPECustomPolicySupported()
	{
		return m_supportedModules.contains(LicensedOption.APECUSTOMPOL);
	}


	/**
	 * @see com.belbeno.editions.IFeatureSet#isFDCCSupported()
	 */
	@Override
	public boolean isFDCCSupported()
	{
		return m_supportedModules.contains(LicensedOption.FDCC);
	}


	/**
	 * @see com.belbeno.editions.IFeatureSet#isUSGCBSupported()
	 */
	@Override
	public boolean isUSGCBSupported()
	{
		return m_supportedModules.contains(LicensedOption.USGCB);
	}
	
	/***
	 * @see com.belbeno.editions.IFeatureSet#isEditorSupported()
	 */
	@Override
	public boolean isEditorSupported(){
		return m_supportedModules.contains(LicensedOption.EDITOR);
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isCISSupported()
	 */
	@Override
	public boolean isCISSupported()
	{
		return m_supportedModules.contains(LicensedOption.CIS);
	}

	/**
	 * @see com.belbeno.editions.IFeatureSet#isDISASupported()
	 */
	@Override
	public boolean isDISASupported()
	{
		return m_supportedModules.contains(LicensedOption.DISASTIGS);
	}
	
	/**
	 * Returns whether dynamic site use is supported
	 *
	 * @return true if a customer is able to make dynamic sites
	 */
	@Override
	public boolean isDynamicSiteSupported()
	{
		// VIRTUALIZATION or MOBILE, the same pair that pulls SONAR into the module list.
		return m_supportedModules.contains(LicensedOption.VIRTUALIZATION) || m_supportedModules.contains(LicensedOption.MOBILE);
	}
	
	/**
	 * Returns whether mobile site use is supported
	 *
	 * @return true if a customer is able to make mobile sites
	 */
	public boolean isMobileSiteSupported()
	{
		return m_supportedModules.contains(LicensedOption.MOBILE);
	}
	
	public List<String> getCustomerIds()
	{
		// Returns the shared static list, not a copy; changes made through it are seen by every
		// snapshot.
		return m_customerIds;
	}

	/**
	 * Private, so instances come only from getFeatureSet(ILicenseManager).
	 */
	private FeatureSet()
	{

	}

	private static void setCustomerIDs(ILicenseManager lm)
	{
		NexposeLicenseManager nlm;
		// Customer IDs come only from a NexposeLicenseManager; other managers leave the list as it
		// is.
		if (lm instanceof NexposeLicenseManager)
		{
			nlm = (NexposeLicenseManager)lm;
		}
		else
		{
			/*
			 * Return out as though no licenses were found.
			 */
			LoggerConstants.DEFAULT_LOGGER.error("Unable to obtain instance of NexposeLicenseManager");
			return;
		}

		try
		{
			// IDs read before a failure stay in the list; the failure is logged and not rethrown.
			final Iterator<ILicense> i = nlm.getLicenses();
			while (i.hasNext())
			{
				final ILicense l = i.next();
				m_customerIds.add(l.getCustomerID());
			}
		}
		catch (Exception e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Unable to obtain instance of NexposeLicenseManager");
		}
	}
}
