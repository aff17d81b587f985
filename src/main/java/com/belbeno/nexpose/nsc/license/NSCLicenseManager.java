/*
 * Answers licensing questions for the console by walking the licenses of a delegate LicenseManager
 * held in the inherited m_mgr, and skips revoked licenses. Node limits come from getLicenseMaxInt:
 * for each license type it takes the largest value of a named int field, read by reflection, and
 * the per-type results are added together. Permission checks return true as soon as any license
 * permits. Import and activate copy a license file into the delegate's license directory, then
 * refresh or rebuild the delegate. The license and silo repositories are injected through setters
 * and must be set before the methods that check for them are called.
 */
package com.belbeno.nexpose.nsc.license;

import com.belbeno.editions.LicensedOption;
import com.belbeno.io.IOTools;
import com.belbeno.license.LicenseException;
import com.belbeno.license.LicenseStatus;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.editions.FeatureSetException;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.license.IHostedSiteManagerLicense;
import com.belbeno.nexpose.license.ILicense;
import com.belbeno.nexpose.license.ISiloLicense;
import com.belbeno.nexpose.license.ISiloSiteLicense;
import com.belbeno.nexpose.license.ISiteManagerLicense;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.license.LicenseRepository;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.http.IVirtualHost;
import com.belbeno.nexpose.nsc.web.feature.FeatureSetService;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;

/**
 * An implementation of ILicenseManager supporting standard NSC licenses.
 */
public final class NSCLicenseManager extends NexposeLicenseManager {
    /** Temporary directory expected by client for use in license transfer. */
    private final File m_licTempDir;
 
    /** License repository **/
    private LicenseRepository m_licenseRepository;
 
    /** Silo repository **/
    private SiloRepository m_siloRepository;
 
    /**
     * Instantiates an NSC license manager given a delegate, to which license management is delegated.
     * @param mgr A license manager, to which certain methods of this implementation are forwarded.
     */
    public NSCLicenseManager(LicenseManager mgr)
      throws LicenseException {
        // The superclass keeps the delegate; m_mgr, used throughout, is inherited from it.
        super(mgr);
 
        // The temp directory is created once, at construction, under the delegate's license
        // directory; the result of mkdirs is not checked.
        m_licTempDir = new File(mgr.getLicenseDir(), "temp");
        if (!m_licTempDir.exists()) {
            m_licTempDir.mkdirs();
        }
    }
 
    /**
     * Injected after construction; synchronizeLicenseFeatures and synchronizeLicModules throw
     * IllegalStateException while this is null.
     */
    public void setLicenseRepository(LicenseRepository repository) {
        m_licenseRepository = repository;
    }
 
    /**
     * Injected after construction; refreshSiloFeatureSets throws IllegalStateException while this
     * is null.
     */
    public void setSiloRepository(SiloRepository repository) {
        m_siloRepository = repository;
    }
 
    // //////////////////////////////////////////////////////////////////////////
    // License warning methods
    // //////////////////////////////////////////////////////////////////////////
    public void warnIfImpendingExpiration(ILicense license) {
        // A null warning means nothing to log. This method runs for each license consulted, so the
        // same warning can be logged on every accounting or permission call.
        String warning = m_mgr.getExpirationWarning(license);
        if (warning != null) {
            LoggerConstants.DEFAULT_LOGGER.warn(warning);
        }
    }
 
    // //////////////////////////////////////////////////////////////////////////
    // ILicenseManager methods
    // //////////////////////////////////////////////////////////////////////////
    /**
     * @see com.belbeno.nexpose.license.ILicenseManager#getTempDir()
     */
    public File getTempDir() {
        return m_licTempDir;
    }
 
    /**
     * @see com.belbeno.nexpose.license.ILicenseManager#getNodeLimit()
     * 
     * !!! NOTE: If a new limited license type is added to this class, then it must be added as a
     *           new case here to be counted.
     */
    public int getNodeLimit() {
        // Each type contributes its largest value, and the types are summed. For example,
        // NSCNodeLimitedLicense licenses with M of 100 and 250 plus an eval license with 50 give
        // 250 + 50 = 300. A type with no unrevoked license, or a field name that does not match
        // exactly, adds 0.
        int maxNodes = getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCMultiTenantLicense", "m_maxAssets")
                + getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCMultiTenantOptionalLicense", "m_maxInternalNodes");
        maxNodes += getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCCompleteNodeLimitedLicense", "B");
        maxNodes += getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCInstallerEvalLicense", "m_maxNodes");
        maxNodes += getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCNodeLimitedLicense", "M");
        return maxNodes;
    }
 
    /* (non-Javadoc)
     * @see com.belbeno.nexpose.license.ILicenseManager#isHostedScanEngineLicensed()
     */
    public boolean isHostedScanEngineLicensed() {
        // Licenses are matched by exact class name, not instanceof. The first unrevoked match
        // returns true, and an exception from any license is ignored so that the next one is
        // tried.
        Iterator it = m_mgr.getLicenses();
        while (it.hasNext()) {
            try {
                ILicense license = (ILicense)it.next();
                if (license != null && ! license.isRevoked()) {
                    if (license.getClass().getName().equals("com.belbeno.nexpose.nsc.license.NSCMultiTenantOptionalLicense")) {
                        return true;
                    } else if (license.getClass().getName().equals("com.belbeno.nexpose.nsc.license.NSCHostedNodeLimitedLicense")) {
                        return true;
                    } else if (license.getClass().getName().equals("com.belbeno.nexpose.nsc.license.NSCHostedFixedIPLicense")) {
                        return true;
                    } else if (license.getClass().getName().equals("com.belbeno.nexpose.nsc.license.NSCCompleteNodeLimitedLicense")) {
                        return true;
                    } else if (license.getClass().getName().equals("com.belbeno.nexpose.nsc.license.NSCCompleteFixedIPLicense")) {
                        return true;
                    }
                }
            }
            catch (Throwable e) { /* drop the exception */ }
        }
        return false;
    }
 
    /* (non-Javadoc)
     * @see com.belbeno.nexpose.license.ILicenseManager#getHostedScanEngineNodeLimit()
     */
    public int getHostedScanEngineNodeLimit() {
        // Hosted node limits are summed the same way as getNodeLimit, but over the three license
        // types that carry a hosted limit.
        int maxNodes = getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCMultiTenantOptionalLicense", "m_maxHostedNodes");
        maxNodes += getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCCompleteNodeLimitedLicense", "A");
        maxNodes += getLicenseMaxInt("com.belbeno.nexpose.nsc.license.NSCHostedNodeLimitedLicense", "H");
        return maxNodes;
    }
 
    /**
     * @see com.belbeno.nexpose.license.ILicenseManager#importLicense(java.io.File)
     */
    public void importLicense(File licFile)
    throws IOException, LicenseException {
        File licDir = m_mgr.getLicenseDir();
 
        // The directory is fetched before this check, but nothing is copied until licFile is known
        // to be non-null.
        if (licFile == null) {
            throw new IllegalArgumentException("licFile cannot be null");
        }
 
        // The file keeps its own name in the license directory, and refresh then reloads the
        // delegate's licenses from it.
        IOTools.copyFile(licFile, new File(licDir, licFile.getName()), true);
        refresh();
    }
 
    public void reinitialize(final String productSn)
    throws IOException {
        if (productSn == null) {
            throw new IllegalArgumentException("productSN must not be null");
        }
 
        // Replaces the delegate with a new manager for the given product serial that reads the
        // same license directory.
        setLicenseManager(new LicenseManager(productSn, m_mgr.getLicenseDir()));
    }
 
    /**
     * @see com.belbeno.nexpose.license.ILicenseManager#activate(java.io.File)
     */
    public String activate(File licFile)
    throws IOException, LicenseException {
        if (licFile == null) {
            throw new IllegalArgumentException("licFile must not be null");
        }
 
        // The descriptor is parsed and its productSN checked before anything is revoked, so an
        // unreadable or serial-less file leaves the current licenses untouched.
        Document le       = LicenseManager.getLicenseDescriptor(licFile);
        String   prodSnNS = new XmlTreeWalker(le).getElementData("productSN");
        File     licDir   = m_mgr.getLicenseDir();
 
        if (prodSnNS == null || prodSnNS.isEmpty()) {
            throw new LicenseException("invalid license file.");
        }
 
        //
        // Revoke all the current license(s) then import the new file.
        //
        m_mgr.revokeAllLicenses();
        // The order matters: existing licenses are revoked, then the new file is copied in, then
        // the delegate is rebuilt for the new serial, which is also returned.
        IOTools.copyFile(licFile, new File(licDir, licFile.getName()), true);

        reinitialize(prodSnNS);

        return prodSnNS;
    }
 
    // //////////////////////////////////////////////////////////////////////////
    // Scan engine accounting methods
    // //////////////////////////////////////////////////////////////////////////
    /**
     * Accounting method.
     * @return The maximum number of scan engines allowed based on the currently
     *   loaded set of licenses.
     */
    public int getScanEngineLimit() {
        // Unlike the node limits, this takes the maximum and does not add. Licenses allowing 2 and
        // 5 engines give 5; with no unrevoked NSCLicense the limit is 0.
        Iterator it  = m_mgr.getLicenses();
        int      max = 0;
 
        while (it.hasNext()) {
            try {
                ILicense license = (ILicense)it.next();
                if (license != null
                &&  !license.isRevoked()
                &&  license instanceof NSCLicense) {
                    warnIfImpendingExpiration(license);
                    max = Math.max(max, ((NSCLicense)license).getScanEngineLimit());
                }
            }
            catch (Throwable e) { /* drop the exception */ }
        }
        return max;
    }
 
    /**
     * Accessor
     * @param host virtual host, only used if the silo's feature set was created via a lazy proxy
     */
    public void refreshSiloFeatureSets(IVirtualHost host) throws FeatureSetException {
        // The silo repository must be injected before this is called.
        if (m_siloRepository == null) {
            throw new IllegalStateException("The silo repository has not been injected.");
        }
 
        //
        // Clear the feature sets to start from fresh slate.
        //
        SiloFeatureSet.clearFeatureSetCache();
 
        // After the shared cache is cleared, each silo gets a new feature set built through
        // FeatureSetService, with the partial flag set.
        Collection<Silo> silos = m_siloRepository.getSilos();
        for (Silo silo : silos) {
            //
            // Flag it "partial" for performance.  Prevent triggering selective validation.
            //
            FeatureSetService.newSiloID(silo.getID(), host, true);
        }
    }
 
    /**
     * Synchronize the license feature values with the license.
     */
    public void synchronizeLicenseFeatures() {
        if (m_licenseRepository == null) {
            throw new IllegalStateException("The license repository has not been injected.");
        }
 
        // Only ACTIVATED or EVALUATION status continues; any other status leaves the stored asset
        // limit unchanged.
        LicenseStatus licenseStatus = getLicenseStatus();
        boolean isValidLicense = (licenseStatus == LicenseStatus.ACTIVATED
                ||  licenseStatus == LicenseStatus.EVALUATION);
 
        if (isValidLicense) {
            FeatureSet featureSet = FeatureSet.getFeatureSet();
 
 
            // The default silo's limit is set to 0 for the Cloud edition and to getNodeLimit when
            // multi-tenancy is not supported. Otherwise it stays as stored, and it is written back
            // only when it changed.
            int currentLicenseAssetLimit = m_licenseRepository.getMaxAssets(SiloID.DEFAULT_SILO_ID);
            int newAssetLicenseLimit = currentLicenseAssetLimit;
            	
            if ("Cloud".equals(featureSet.getEdition())) {
            	newAssetLicenseLimit = 0;
            } else if (!featureSet.isMultiTenantSupported()){
            	newAssetLicenseLimit = getNodeLimit();
            }
            
            if (newAssetLicenseLimit != currentLicenseAssetLimit) {
        		m_licenseRepository.setMaxAssets(SiloID.DEFAULT_SILO_ID, newAssetLicenseLimit);
            }
            
        }
    }
 
    /**
     * Synchronize license modules.
     */
    public void synchronizeLicModules() {
        if (m_licenseRepository == null) {
            throw new IllegalStateException("The license repository has not been injected.");
        }
 
        // Every licensed option of the current feature set gets a module named after the option if
        // the repository lacks one. Existing modules are never changed or removed.
        List<LicensedOption> licensedOptions = FeatureSet.getFeatureSet().getLicensedOptions();
        List<String> licenseModules = m_licenseRepository.getLicenseModules();
 
        for (LicensedOption licensedOption : licensedOptions) {
            String option = licensedOption.name();
            if (! licenseModules.contains(option)) {
                m_licenseRepository.createLicenseModule(option, option);
            }
        }
    }
    // //////////////////////////////////////////////////////////////////////////
    // Helper methods.
    // //////////////////////////////////////////////////////////////////////////
    /**
     * Locate the maximum value among all licenses of a particular type
     * for a particular field. This assumes the the field is of integer
     * type.
     */
    private int getLicenseMaxInt(String clsNm, String ftnm) {
        // Only fields declared on the license's own class count, not inherited ones. A field must
        // have primitive int type, so an Integer field with the right name is ignored. Because max
        // starts at 0, negative values never win, and 0 is returned when nothing matches.
        Iterator it  = m_mgr.getLicenses();
        int      max = 0;
 
        while (it.hasNext()) {
            try {
                ILicense license = (ILicense)it.next();
                if (license != null
                &&  !license.isRevoked()
                &&  license.getClass().getName().equals(clsNm)) {
                    //
                    // Get the value. The field must be declared in the license class itself,
                    // be of integer type and named exactly the same.
                    //
                    warnIfImpendingExpiration(license);
                    Field ft     = null;
                    Field ftlst[] = license.getClass().getDeclaredFields();
                    for (int i = 0; i < ftlst.length; i++) {
                        Field ftTest = ftlst[i];
 
                        if (ftTest.getType().equals(Integer.TYPE) && ftTest.getName().equals(ftnm)) {
                            ft = ftTest;
                            break;
                        }
                    }
 
                    if (ft != null) {
                        // Access checks are turned off because the limit fields, such as
                        // NSCHostedNodeLimitedLicense.H, are private.
                        ft.setAccessible(true);
                        int val = ft.getInt(license);
                        if (val > max) {
                            max = val;
                        }
                    }
                }
            }
            catch (Throwable e) { /* drop the exception */ }
        }
        return max;
    }
 
    /**
     * Returns whether a scan can be started, given the set of licenses and the current
     * scan customizations. The scan is permitted if any loaded license permits it.
     *
     * @param cfg The configuration to validate for.
     */
    public boolean permitScanStart(RunnableScanConfig<?> cfg) {
        // Normal scans go through the site-manager branch below; permitHostedScanStart sets hosted
        // so that only hosted-site licenses apply.
        return permitScanStart(cfg, false);
    }
    public boolean permitHostedScanStart(RunnableScanConfig<?> cfg) {
        return permitScanStart(cfg, true);
    }
    private boolean permitScanStart(RunnableScanConfig<?> cfg, boolean hosted) {
    	// Each license is tried in turn until one permits. Any Throwable raised while checking a
    	// license, including one from a null entry or a failed hosted-node query, is swallowed and
    	// the next license is tried.
    	Iterator it = m_mgr.getLicenses();

        while (it.hasNext()) {
            try {
                ILicense license = (ILicense)it.next();
                
                if (!license.isRevoked()) {
                	// A scan counts as discovery-only when its template says so; with no scan
                	// config or template it does not.
                	boolean discoverOnly = false;
                	ScanConfig scanCfg = cfg.getScanConfig();
                	if (scanCfg != null) {
                		BaseScanTemplate template = scanCfg.getScanTemplate();
                		if (template != null) {
                			discoverOnly = template.discoveryOnly();
                		}
                	}
                	
                    // Mobile discovery returns at once, true or false, depending only on the
                    // feature set, so later licenses are not consulted.
                    if (cfg.getDiscoveryConfig() != null && cfg.getDiscoveryConfig().getType().isMobile()) {
                    	return FeatureSet.getFeatureSet().isMobileSiteSupported();
                    } else {
                        //
                        // Compile named hosts.
                        //
                        List<String> l = new ArrayList<String>();          
                        for (Iterator<DNSName> i = cfg.includedNamedHosts(); i.hasNext(); ) {
                            l.add(i.next().toString());
                        }
                        // The arrays are sized exactly, and an empty list yields a zero-length
                        // array rather than null, which license checks such as
                        // permitHostedSiteManagement rely on.
                        String arrNames[] = new String[l.size()];
                        if (arrNames.length != 0) {
                            l.toArray(arrNames);
                        }
                        //
                        // Compile included address ranges.
                        //
                        List<AddressRange<IPAddress>> t = new ArrayList<AddressRange<IPAddress>>();
                        for (Iterator<AddressRange<IPAddress>> i = cfg.includedAddressRanges(); i.hasNext(); ) {
                            t.add((AddressRange<IPAddress>)i.next());
                        }
                        AddressRange<IPAddress> ranges[] = new AddressRange[t.size()];
                        if (ranges.length != 0) {
                            t.toArray(ranges);
                        }

                        // The silo is taken from the scan config's ID.
                        SiloID siloID = cfg.getScanConfig().getID().getSiloID();

                        // Silo-site licenses are checked whatever the hosted flag, which is passed
                        // on to them. A siteID of -1 here and below is the value these license
                        // checks compare sites against.
                        if (license instanceof ISiloSiteLicense) {
                            warnIfImpendingExpiration(license);
                            ISiloSiteLicense paLicense = (ISiloSiteLicense)license;                            
                            if (   checkDiscovery(discoverOnly, siloID)
                                || paLicense.permitSiloSiteManagement(siloID, -1, arrNames, ranges, hosted, discoverOnly) ) {
                                return true;
                            }
                        }
                        else if (hosted) {
                            // In hosted mode only hosted-site licenses are consulted, and
                            // discovery-only scans get no shortcut.
                            if (license instanceof IHostedSiteManagerLicense) {
                                warnIfImpendingExpiration(license);
                                IHostedSiteManagerLicense shLicense = (IHostedSiteManagerLicense)license;
                                if (shLicense.permitHostedSiteManagement(-1, arrNames, ranges)) {
                                    return true;
                                }
                            }
                        }
                        else {
                            if (license instanceof ISiteManagerLicense) {
                                warnIfImpendingExpiration(license);
                                ISiteManagerLicense smLicense = (ISiteManagerLicense)license;
                                // In the non-hosted branch, a discovery-only scan in a silo
                                // licensed for MSSP discovery is permitted before any node count
                                // is checked.
                                if (   checkDiscovery(discoverOnly, siloID)
                                    || smLicense.permitSiteManagement(-1, arrNames, ranges) ) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            catch (Throwable e) { /* drop the exception */ }
        }
        return false;
    }

    // Discovery-only work is permitted when the silo is licensed for MSSP discovery.
    private boolean checkDiscovery(boolean discoverOnly, SiloID siloId) {
    	// Both conditions must hold: the scan is discovery-only, and the silo's own feature set
    	// includes the MSSPDISCOVERY option.
    	return discoverOnly && SiloFeatureSet.getSiloFeatureSet(siloId).isLicensedOption(LicensedOption.MSSPDISCOVERY);
    }
    
    private boolean checkSiloMaxAssets(SiloID siloId) {
        try {
            // The silo repository is used here without the injection check the public methods
            // make.
            Silo s = m_siloRepository.getSilo(siloId);
            
            // A silo needs a positive asset limit. A missing silo or a limit of 0 is logged at
            // debug level and refused, and a lookup failure is rethrown unchecked.
            if (null != s && s.getMaxAssets() > 0 ) {
            	return true;
            }
            else {
            	LoggerConstants.DEFAULT_LOGGER.debug("Cannot save site in silo {} because silo is limited to {} assets", siloId,
            			(s == null ? null : Integer.valueOf(s.getMaxAssets())));
            	return false;
            }
          } catch (Exception e) {
              throw new RuntimeException("Failed to retrieve silo information ", e);
          }        
    }
    /**
     * Returns whether a silo change is permitted by the loaded license(s).
     *
     * @param silo The silo to be saved.
     * @return True if the action should be permitted; false otherwise
     */
    public boolean permitSiloSave(Silo silo) throws SQLException {
        // Any unrevoked silo license that accepts the silo permits the save. Unlike the scan
        // checks, exceptions from a license are not caught here.
        Iterator<ILicense> li = m_mgr.getLicenses();

        while ( li.hasNext() ) {
            ILicense license = li.next();

            if (   !license.isRevoked()
                && (license instanceof ISiloLicense) ) {                
                if (((ISiloLicense) license).permitSiloSave(silo)) {
                    return true; 
                }
            }
        }
        return false;
    }

    public boolean permitSiloSiteManagement(
            SiloID siloId
          , int    siteID
          , String names[]
          , AddressRange<IPAddress> ranges[]
          , boolean hostedRequested
          , boolean discoverOnly) {

        // A license that implements several of the interfaces below is tried against each check in
        // turn, and the first one that passes returns true.
        Iterator<ILicense> li = m_mgr.getLicenses();
        while ( li.hasNext() ) {
            ILicense license = li.next();

            if (!license.isRevoked()) {
            	if (license instanceof ISiloSiteLicense) {
            		warnIfImpendingExpiration(license);
            		ISiloSiteLicense paLicense = (ISiloSiteLicense)license;
            		// discovery-only permitted, or the silo has assets and the license permits the site
            		if (checkDiscovery(discoverOnly, siloId)
            				|| (   checkSiloMaxAssets(siloId)
            				&& paLicense.permitSiloSiteManagement(siloId, siteID, names, ranges, hostedRequested, discoverOnly)) ) {
            			return true;
            		}
                }
            	// Plain site-manager licenses apply only to the default silo and only when hosted
            	// engines were not requested.
            	if (license instanceof ISiteManagerLicense
            			// is this the default silo?
            			&& siloId.isDefaultSiloID() 
            			// not hostedRequested?
            			&& !hostedRequested) {
            		
            		warnIfImpendingExpiration(license);
            		ISiteManagerLicense paLicense = (ISiteManagerLicense)license;
            		
            		if (checkDiscovery(discoverOnly, siloId)
            				// continue checks on nodes + engine checks.
            				|| paLicense.permitSiteManagement(siteID, names, ranges)) {
            			
            			return true;
            		}
            	}
            	// Hosted licenses apply only to the default silo when hosted engines were
            	// requested. isHostedScanEngineLicensed walks every loaded license again before
            	// the node count is checked.
            	if (license instanceof IHostedSiteManagerLicense
            			// is this the default silo?
            			&& siloId.isDefaultSiloID() 
            			// is hostedRequested?
            			&& hostedRequested) {
            		
            		warnIfImpendingExpiration(license);
            		IHostedSiteManagerLicense paLicense = (IHostedSiteManagerLicense)license;
            		// does the license include hosted engine support?
            		if (isHostedScanEngineLicensed()
	            				// continue checks on nodes + engine checks.
	            				&& paLicense.permitHostedSiteManagement(siteID, names, ranges)) {
            			
            			return true;
            		}
            	}
            }
        }
        // False when no license permitted the request or none applied to it.
        return false;
    }
}
