package com.belbeno.nexpose.scan;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.credentials.Credential;
import com.belbeno.nexpose.credentials.CredentialScope;
import com.belbeno.nexpose.credentials.CredentialSiteAssociations;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.scan.config.AssetConfigurationLoggingLevel;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.util.StringUtils;

import java.util.Collection;

/**
 * A configuration to be used for a scan.  Unlike runnable scan configs which are used as templates and can
 * be subscheduled, scannable scan configs can be used more similarly to scan template definitions. They can
 * have one scan config and are only permitted to have a single set of included targets.
 */
public class ScannableScanConfig extends RunnableScanConfig<ScanCredential> {

    /**
     * Never null. The first constructor accepts any non-null type, including UNKNOWN, while
     * setScanType rejects ALL, NONE and UNKNOWN.
     */
    private ScanType m_scanType;


    /**
     * @param siloID The silo in which the record may be found.
     */
    public ScannableScanConfig(ScanType scanType, SiloID siloID) {
        super(siloID);

        if (scanType == null) {
            throw new IllegalArgumentException("The scan type is invalid.");
        }

        m_scanType = scanType;
    }

    /**
     * @param config A runnable scan config template.
     * @param scanType The scan type.
     */
    @SuppressWarnings("unchecked")
    public ScannableScanConfig(RunnableScanConfig<?> config, ScanType scanType) {
        // The superclass constructor must run first, so a null config fails here with a
        // NullPointerException before the type check below.
        super(config.getSiloID());

        // A scannable scan config can't be created from itself.
        if (config instanceof ScannableScanConfig) {
            throw new IllegalArgumentException("Config can't be a scannable scan config.");
        }

        // Validated before anything is copied, so an illegal type throws while this object is
        // still empty.
        setScanType(scanType);

        // Copy from runnable config into this object.
        m_alertSettings.addAll(config.m_alertSettings);
        m_disabledAlertSettings.addAll(config.m_disabledAlertSettings);
        // New ScanTargets instances, so clearing or replacing targets here reassigns this object's
        // fields only.
        m_excludedTargets = new ScanTargets(config.m_excludedTargets);
        m_includedTargets = new ScanTargets(config.m_includedTargets); // Normally this would be 'selected targets'.
        m_name = config.m_name;
        m_id = config.m_id;
        // Copied into this object's own list, so setScanConfig and clearScanConfigs leave the
        // source's list alone. The one-config limit of addScanConfig is not applied here, so it may
        // hold several entries, and getScanTemplate reads only the first.
        m_scanConfigs.addAll(config.m_scanConfigs);
        // Unchecked cast: the source's elements are taken to be ScanCredential. A different
        // element type only shows up later, as a ClassCastException when read.
        m_scanCreds.addAll((Collection<? extends ScanCredential>) config.m_scanCreds);
        m_webConfigs.addAll(config.m_webConfigs);
        m_discoveryConfig = config.m_discoveryConfig;
        m_consumerID = config.getConsumerID();
    }


    /**
     * Replaces any existing scan configs with the given one.
     *
     * @param scanConfig The scan config to use.
     */
    public void setScanConfig(ScanConfig scanConfig) {
        // After clearing, the super call bypasses the one-config check, so this always leaves
        // exactly one scan config.
        m_scanConfigs.clear();
        super.addScanConfig(scanConfig);
    }


    /**
     * @see com.belbeno.nexpose.scan.RunnableScanConfig#addScanConfig(ScanConfig)
     */
    @Override
    public void addScanConfig(ScanConfig scanConfig) {

        // Allow only a single scan config per scan.
        if (!m_scanConfigs.isEmpty()) {
            // Use setScanConfig to replace the existing config instead.
            throw new IllegalArgumentException("Only one scan config is permitted for scanning.");
        }

        super.addScanConfig(scanConfig);
    }


    /**
     * @return Scan type.
     */
    public ScanType getScanType() {
        return m_scanType;
    }


    /**
     * Sets scan type to one specified.
     *
     * @param scanType One of the scan types from {@link ScanType SCAN_TYPE}.
     */
    public void setScanType(ScanType scanType) {

        if (scanType == null) {
            throw new IllegalArgumentException("The scan type is invalid.");
        }

        // ALL, NONE and UNKNOWN fall through to the default branch and are rejected.
        switch (scanType) {
            case SCAN_TYPE_ADHOC :
            case SCAN_TYPE_OFFLINE:
            case SCAN_TYPE_SCHEDULED:
            case SCAN_TYPE_IMPORT:
            case SCAN_TYPE_AGENT_IMPORT:
            case SCAN_TYPE_AUTOMATED:
                m_scanType = scanType;
                break;

            default :
                throw new IllegalArgumentException("Illegal scan type: " + scanType);
        }
    }

    /**
     * Sets the credentials used with this config.
     *
     * @param scnCredCfg scnCredCfg to be used in this operation.
     */
    @Override
    public void addAdminCreds(ScanCredential scnCredCfg) {
        if (scnCredCfg == null) {
            throw new IllegalArgumentException("credentials cannot be null");
        }
        m_scanCreds.add(scnCredCfg);
    }

    /**
     * Cleans up existing credentials configurations. After calling this, there are no credentials set with this config.
     */
    public void clearCredentials() {
        m_scanCreds.clear();
    }

    /**
     * Cleans up existing web configurations. After calling this, there are no web credentials(also known as web configs) set with this config.
     */
    public void clearWebConfigs() {
        m_webConfigs.clear();
    }

    /**
     * Cleans up existing scan configurations. After calling this, there are no scan configurations(also known as template configs) set with this config.
     */
    public void clearScanConfigs() {
        m_scanConfigs.clear();
    }

    /**
     * Clears all target estimation groups (URL and IP range addresses) set with this config.
     */
    public void clearIncludedAddresses() {
        // Addresses and hosts share m_includedTargets, so this and clearIncludedHosts both drop
        // every included target.
        m_includedTargets = new ScanTargets();
    }

    /**
     * Clears all target estimation groups (hosts) set with this config.
     */
    public void clearIncludedHosts() {
        m_includedTargets = new ScanTargets();
    }


    /**
     * Number of scan configs in this scan.
     *
     * @return 0 or more scan configs.
     */
    public int getNumberOfScanConfigs() {
        return m_scanConfigs.size();
    }


    /**
     * Sets scan targets for the scan.
     *
     * @param targets to be scanned.
     */
    public void setScanTargets(ScanTargets targets) {
        clearIncludedAddresses();
        m_includedTargets = new ScanTargets(targets);
    }

    /**
     * Checks if the ACES full logging is enable or disable
     * @return true if enable otherwise false.
     */
    public boolean isACESLoggingEnabled() {
        BaseScanTemplate scanTemplate = getScanTemplate();
        if (null != scanTemplate) {
            return AssetConfigurationLoggingLevel.FULL == scanTemplate.getAcesLoggingLevel();
        }
        return false;
    }

    /**
     * Checks if Invulnerable Storage is enabled or disabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isInvulnerableStorageEnabled() {
        BaseScanTemplate scanTemplate = getScanTemplate();
        if (null != scanTemplate) {
            return scanTemplate.isInvulnerableStorageEnabled();
        }
        // With no scan config this defaults to true, like isArpPingEnabled. The other template
        // checks here default to false.
        return true;
    }

    /**
     * Checks if Ignore TCP Reset vulnerability checks is enabled or disabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isIgnoreTcpResetEnabled() {

        BaseScanTemplate scanTemplate = getScanTemplate();

        if (null != scanTemplate) {
            return scanTemplate.isIgnoreTcpResetEnabled();
        }

        return false;
    }

    /**
     * Checks if ARP pings is enabled or disabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isArpPingEnabled() {
        BaseScanTemplate scanTemplate = getScanTemplate();

        if (null != scanTemplate) {
            return scanTemplate.isArpPingEnabled();
        }

        return true;
    }

    /**
     * Checks if Debug Logging is enabled or disabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isDebugLoggingEnabled() {
        BaseScanTemplate scanTemplate = getScanTemplate();

        if (null != scanTemplate) {
            return scanTemplate.getDebugLogging();
        }

        return false;
    }


    /**
     * Checks if the Windows Service Editor is enabled or disabled.
     *
     * @return True if enabled, false otherwise.
     */
    public boolean isWindowsServiceEditorEnabled() {

        BaseScanTemplate scanTemplate = getScanTemplate();

        if (scanTemplate != null) {
            return scanTemplate.isWindowsServiceEditorEnabled();
        }

        return false;
    }


    /**
     * Finds any credentials belonging to {@link #m_consumerID this.m_consumerID} and sets {@link #m_scanCreds} to contain only those credentials.
     */
    public void updateConfigCredentialsForConsumerID(Collection<Credential> configCreds) {
        // The consumer ID is used as the site ID. Any previous credentials are dropped, even when
        // configCreds is empty.
        SiteID siteId = new SiteID(m_consumerID);
        clearCredentials();

        for (Credential credential : configCreds) {
            CredentialSiteAssociations sites = credential.getSites();
            // An explicit enabled entry always includes the credential. An explicit disabled entry
            // overrides the ALL_SITES_ENABLED_DEFAULT scope.
            if (sites.hasEnabledEntry(siteId) ||
                    (!sites.hasDisabledEntry(siteId) &&
                            credential.getScope() == CredentialScope.ALL_SITES_ENABLED_DEFAULT)) {
                addAdminCreds(credential);
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        ScannableScanConfig copy = (ScannableScanConfig) super.clone();
        // Enum constants are shared singletons, so copying the reference is enough.
        copy.m_scanType = m_scanType;
        return copy;
    }


    public String getUniqueName() {
        // Scheduled, adhoc and automated names depend only on the name and the effective-address
        // hash. Offline names add 12 random hex characters, so each call yields a different name.
        // IMPORT, AGENT_IMPORT and UNKNOWN throw.
        StringBuilder builder = new StringBuilder(256);
        switch (m_scanType) {
            case SCAN_TYPE_SCHEDULED:
            case SCAN_TYPE_ADHOC:
            case SCAN_TYPE_AUTOMATED:
                builder.append(m_name);
                builder.append(' ');
                builder.append(calculateEffectiveAddressesHash());
                break;

            case SCAN_TYPE_OFFLINE:
                builder.append("Offline - ");
                builder.append(m_name);
                builder.append(' ');
                builder.append(StringUtils.randomHexaString(12));
                break;

            default :
                throw new IllegalArgumentException("Illegal scan type: " + m_scanType);
        }

        return builder.toString();
    }

    /**
     * @return Scan template for this scan config.
     */
    private BaseScanTemplate getScanTemplate() {
        // Only the first scan config is consulted. Returns null when there is none, which makes
        // the checks above use their defaults.
        return m_scanConfigs.isEmpty() ? null : m_scanConfigs.get(0).getScanTemplate();
    }
}
