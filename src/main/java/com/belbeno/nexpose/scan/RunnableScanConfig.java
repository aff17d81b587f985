package com.belbeno.nexpose.scan;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressIterator;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nexpose.alert.IAlertSettings;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.util.FastStringBuffer;
import com.belbeno.util.UniqueIDGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class defines a grouping mechanism for actual scan config's.
 */
public abstract class RunnableScanConfig<T extends ScanCredential> implements Cloneable {

	protected ScanConfigID m_id;

	protected String m_name;
	protected String m_uuid;

	/*
	 * The IP address ranges that define the collection of IP addresses to scan.
	 */
	protected ScanTargets m_includedTargets;

	/*
	 * The IP address ranges that define the collection of IP addresses to
	 * exclude from the scan.
	 */
	protected ScanTargets m_excludedTargets;

	/*
	 * Credentials used to authenticate to the scanned hosts.
	 */
	protected ArrayList<T> m_scanCreds;

	protected ArrayList<IAlertSettings> m_alertSettings;
	// The alerts that are potentially available, but are disabled at the site level.
	// These disabled settings should not be passed down to the Engine.
	protected ArrayList<IAlertSettings> m_disabledAlertSettings;

	/* A reference to the internal scan configuration */
	protected ArrayList<ScanConfig> m_scanConfigs;

	/**
	 * Stays -1 unless a subclass assigns it. This class has no setter for it.
	 */
	protected int m_consumerID = -1;

	protected DiscoveryConfig m_discoveryConfig = null;

	protected Set<WebAppAuthInfo> m_webConfigs;

	/**
	 * The silo is read from m_id, so setID with an ID in another silo changes the result.
	 */
	public SiloID getSiloID() {
		return m_id.getSiloID();
	}

	protected RunnableScanConfig(SiloID siloID) {
		// Starts with number -1 in the given silo until setID replaces the whole ID.
		m_id = new ScanConfigID(siloID, -1);
		m_name = "";

		m_includedTargets = new ScanTargets();
		m_excludedTargets = new ScanTargets();

		m_scanCreds = new ArrayList<>();
		m_alertSettings = new ArrayList<>();
		m_disabledAlertSettings = new ArrayList<>();
		m_scanConfigs = new ArrayList<>();
		m_webConfigs = new HashSet<>();

	}

	public Collection<IAlertSettings> getAlertSettingsCollection() {
		return Contracts.nonNullImmutableCollection(m_alertSettings);
	}

	public Collection<IAlertSettings> getDisabledAlertSettingsCollection() {
		return Contracts.nonNullImmutableCollection(m_disabledAlertSettings);
	}

	public int getConsumerID() {
		return m_consumerID;
	}

	public ScanConfigID getID() {
		return m_id;
	}

	public void setID(final ScanConfigID scanConfigID) {
		m_id = scanConfigID;
	}

	/**
	 * @return this object's name
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * @param name new name value
	 */
	public void setName(String name) {
		// Empty names are accepted. Only null is rejected.
		if (name == null) {
			throw new IllegalArgumentException("name cannot be null.");
		}
		m_name = name;
	}

	/**
	 * Adds an address or name range that includes scan target addresses.
	 */
	public void includeAddress(IAddress<?> addr) {
		m_includedTargets.add(addr);
	}

	/**
	 * Adds an address or name range that includes scan target addresses.
	 */
	public void includeAddressRange(IPAddress startAddress, IPAddress endAddress) {
		m_includedTargets.add(startAddress, endAddress);
	}

	/**
	 * Adds an address or name range that includes scan target addresses.
	 */
	public void includeAddressRange(AddressRange<IPAddress> addressRange) {
		m_includedTargets.add(addressRange);
	}

	/**
	 * Adds an address or name range that includes scan target addresses.
	 */
	public void includeNamedHost(DNSName namedHost) {
		m_includedTargets.add(namedHost);
	}

	/**
	 * Return the web config attribute
	 *
	 * @return A set of web configs.
	 */
	public Set<WebAppAuthInfo> getWebConfigs() {
		return Collections.unmodifiableSet(m_webConfigs);
	}

	/**
	 * Add a web config to a scan config.
	 *
	 * @param config non null WebAppAuthInfo which is
	 */
	public void addWebConfig(WebAppAuthInfo config) {
		if (config == null) {
			throw new IllegalArgumentException("The web config cannot be null");
		}
		m_webConfigs.add(config);
	}

	/**
	 * Check if a web config is set against a scan config.
	 *
	 * @param config non null WebAppAuthInfo that may exist in m_webConfigs Set.
	 * @return Indicating does config exist.
	 */
	public boolean hasWebConfig(WebAppAuthInfo config) {
		return m_webConfigs.contains(config);
	}

	/**
	 * Removes an address that is included in the scan.
	 */
	public void removeIncludedAddress(IPAddress addr) {
		m_includedTargets.remove(addr);
	}

	/**
	 * Removes a named host that is included in the scan.
	 */
	public void removeIncludedHost(DNSName namedHost) {
		m_includedTargets.remove(namedHost);
	}

	/**
	 * @return an iterator of address ranges
	 */
	public Iterator<AddressRange<IPAddress>> includedAddressRanges() {
		return m_includedTargets.addressRanges().iterator();
	}

	/**
	 * @return an iterator of named hosts
	 */
	public Iterator<DNSName> includedNamedHosts() {
		return m_includedTargets.namedHosts().iterator();
	}

	/**
	 * Returns the live object, so edits made through it change this config. Excluded targets, by
	 * contrast, come back as an unmodifiable view.
	 */
	public ScanTargets getIncludedScanTargets() {
		return m_includedTargets;
	}

	/**
	 * Adds an address or name range that defines the IP address to exclude from
	 * the scan.
	 */
	public void excludeAddress(IPAddress addr) {
		// The cast binds the call to add(IAddress<?>), the same overload that includeAddress uses.
		m_excludedTargets.add((IAddress<?>) addr);
	}

	/**
	 * Adds an address or name range that defines the IP address range to
	 * exclude from the scan.
	 */
	public void excludeAddressRange(IPAddress startAddr, IPAddress endAddr) {
		m_excludedTargets.add(startAddr, endAddr);
	}

	/**
	 * Adds an address or name range that defines the IP address range to
	 * exclude from the scan.
	 */
	public void excludeAddressRange(AddressRange<IPAddress> addr) {
		m_excludedTargets.add(addr);
	}

	/**
	 * Adds an address or name range that defines the IP named hosts to exclude
	 * from the scan.
	 */
	public void excludeNamedHost(DNSName addr) {
		m_excludedTargets.add(addr);
	}

	/**
	 * @return an iterator of address ranges
	 */
	public Iterator<AddressRange<IPAddress>> excludedAddressRanges() {
		return m_excludedTargets.addressRanges().iterator();
	}

	/**
	 * @return an iterator of named hosts
	 */
	public Iterator<DNSName> excludedNamedHosts() {
		return m_excludedTargets.namedHosts().iterator();
	}

	public ScanTargets getExcludedScanTargets() {
		return m_excludedTargets.unmodifiableScanTargets();
	}

	/**
	 * Returns an iterator over the actual addresses that will be scanned
	 * taking excluded addresses into account.
	 */
	public Iterator<IAddress<?>> addresses() {
		// IP addresses from the included ranges minus the excluded ranges come first. Included
		// named hosts follow, and any host listed as excluded is dropped.
		return Iterators.concat(
				new AddressIterator(
						m_includedTargets.addressRanges(),
						m_excludedTargets.addressRanges()),
				Iterators.filter(m_includedTargets.namedHosts().iterator(), new Predicate<DNSName>() {

					@Override
					public boolean apply(DNSName host) {
						return !m_excludedTargets.contains(host);
					}
				})

		);

	}

	/**
	 * This method calculates the hash value related to the deeepest level
	 * information that can be checked to see if two scans will be running
	 * against the same IP ranges.
	 * @return the hash value related to this
	 */
	public int calculateEffectiveAddressesHash() {
		// When asset groups are included, only their IDs are hashed and the addresses are ignored.
		// HashCodeBuilder depends on order, so the same targets in a different order hash
		// differently. With no groups and no addresses the result is the builder's seed of 17.
		// Appending a single int x gives 17 * 37 + x = 629 + x. Walking the addresses visits every
		// address in each range one by one.
		HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
		List<?> includedAssetGroups = m_includedTargets.assetGroupIDs();
		if (!includedAssetGroups.isEmpty()) {
			for (Object assetGroupId : includedAssetGroups) {
				hashCodeBuilder.append(assetGroupId);
			}
		} else {
			Iterator<IAddress<?>> addrIt = addresses();
			while (addrIt.hasNext()) {
				hashCodeBuilder.append(addrIt.next());
			}
		}
		return hashCodeBuilder.toHashCode();
	}

	/**
	 * @param addr (IPAddress,DNSName,AddressRange) address to check (single
	 *        address used for IP address and named hosts only)
	 * @return of the address is included in the range
	 */
	public boolean isAddressIncluded(Object addr) {
		// Dispatches on the runtime type. null or any other type throws IllegalArgumentException.
		if (addr instanceof IPAddress) {
			return m_includedTargets.contains((IPAddress) addr);
		} else if (addr instanceof DNSName) {
			return m_includedTargets.contains((DNSName) addr);
		} else if (addr instanceof AddressRange<?>) {
			return m_includedTargets.contains((AddressRange<IPAddress>) addr);
		} else {
			throw new IllegalArgumentException("addr should be an IPAddress, DNSName or AddressRange instance");
		}
	}

	/**
	 * @param addr (IPAddress,DNSName,AddressRange) address to check (single
	 *        address used for IP address and named hosts only)
	 * @return of the address is excluded from the scan
	 */
	public boolean isAddressExcluded(Object addr) {
		if (addr instanceof IPAddress) {
			return m_excludedTargets.contains((IPAddress) addr);
		} else if (addr instanceof DNSName) {
			return m_excludedTargets.contains((DNSName) addr);
		} else if (addr instanceof AddressRange<?>) {
			return m_excludedTargets.contains((AddressRange<IPAddress>) addr);
		} else {
			throw new IllegalArgumentException("addr should be an IPAddress, DNSName or AddressRange instance");
		}
	}

	/**
	 * Adds credentials to authenticate to the host with in the HostRecord
	 * object. These credentials will be used for certain vulnerability checks
	 * that can be performed only if the scanner is able to authenticate to
	 * the remote host.
	 * @param (non-null) credential A ScanCreds object to use when
	 *        authenticating to the remote host.
	 */
	public void addAdminCreds(T credential) {
		if (credential == null) {
			throw new IllegalArgumentException("credentials cannot be null");
		}

		// Duplicates are judged by equals and silently skipped, so each credential appears once.
		if (!m_scanCreds.contains(credential)) {
			m_scanCreds.add(credential);
		}
	}

	/** See if the given cred exists in the scan */
	public boolean hasAdminCreds(T cred) {
		// null is never stored, so it reports false instead of throwing.
		if (cred == null) {
			return false;
		}

		return m_scanCreds.contains(cred);
	}

	public Collection<T> getAdminCredsCollection() {
		return Collections.unmodifiableCollection(m_scanCreds);
	}

	/** @return the iterator of host specific credentials */
	public Iterator<T> getAdminCreds() {
		// Iterates the live list, unlike getAdminCredsCollection, which is read-only.
		return m_scanCreds.iterator();
	}

	public void addAlertSettings(IAlertSettings alertSetting) {
		if (alertSetting == null) {
			throw new IllegalArgumentException("alertSettings cannot be null");
		}

		// Unlike credentials, duplicate alert settings are kept.
		m_alertSettings.add(alertSetting);
	}

	public void addDisabledAlertSettings(IAlertSettings alertSetting) {
		if (alertSetting == null) {
			throw new IllegalArgumentException("alertSettings cannot be null");
		}

		m_disabledAlertSettings.add(alertSetting);
	}

	public Iterator<IAlertSettings> getAlertSettings() {
		return m_alertSettings.iterator();
	}

	public Iterator<IAlertSettings> getDisabledAlertSettings() {
		return m_disabledAlertSettings.iterator();
	}

	public void addScanConfig(ScanConfig scanConfig) {
		if (scanConfig == null) {
			throw new IllegalArgumentException("scanConfig cannot be null");
		}

		m_scanConfigs.add(scanConfig);
	}

	public ScanConfig getScanConfig() {
		// The first config added acts as the primary one. Returns null when none has been added.
		if (m_scanConfigs.size() == 0) {
			return null;
		}

		return m_scanConfigs.get(0);
	}

	public Iterator<ScanConfig> getScanConfigs() {
		return m_scanConfigs.iterator();
	}

	/**
	 * @return Returns the UniqueID of this scan, generating it on first use.
	 */
	public String getUniqueID() {
		// Generated once with no org name and kept after that, so renaming the config later does
		// not change the ID.
		if (m_uuid == null) {
			String id = generateUniqueID(null, this);
			setUniqueID(id);
		}

		return m_uuid;
	}

	/**
	 * @param uuid the UniqueID of this scan
	 */
	public void setUniqueID(String uuid) {
		this.m_uuid = uuid;
	}

	/**
	 * @param discoveryConfig the discoveryConfig to set
	 */
	public void setDiscoveryConfig(DiscoveryConfig discoveryConfig) {
		this.m_discoveryConfig = discoveryConfig;
	}

	/**
	 * @return the discoveryConfig
	 */
	public DiscoveryConfig getDiscoveryConfig() {
		return m_discoveryConfig;
	}

	/**
	 * @return true if the scan is running against a console.
	 */
	public boolean isConsoleScan() {
		if (getDiscoveryConfig() == null) {
			return false;
		} else {
			return getDiscoveryConfig().getType().isMobile();
		}
	}

	//------------------------------------------------------------------------

	/**
	 * This can be used to generate a unique UniqueID.
	 */
	public static String generateUniqueID(String orgName, RunnableScanConfig<?> scanConfig) {
		// Builds a key from the org name, the config name and each ScanConfig name, each followed
		// by "::". Empty or null names still get their separator, so positions stay aligned. For
		// example, a null org, the name "Weekly" and configs named "Full" and "" give
		// "::Weekly::Full::::".
		FastStringBuffer buf = new FastStringBuffer(512);

		if (orgName != null && orgName.length() != 0) {
			buf.append(orgName);
		}

		buf.append("::");

		String scanName = scanConfig.getName();

		if (scanName != null && scanName.length() != 0) {
			buf.append(scanName);
		}

		buf.append("::");

		Iterator<ScanConfig> scanConfigs = scanConfig.getScanConfigs();

		while (scanConfigs.hasNext()) {
			ScanConfig cfg = scanConfigs.next();

			scanName = cfg.getName();

			if (scanName != null && scanName.length() != 0) {
				buf.append(scanName);
			}

			buf.append("::");
		}

		return UniqueIDGenerator.getInstance().generateUniqueID(buf.toString());
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// super.clone already copies m_uuid and m_consumerID, so the clone keeps the same unique
		// ID. Lists, sets and targets are rebuilt so that adding or removing entries on one copy
		// leaves the other's collections unchanged. The elements inside them are shared.
		RunnableScanConfig<T> clone = (RunnableScanConfig<T>)super.clone();
		clone.m_alertSettings = new ArrayList<>(m_alertSettings);
		clone.m_disabledAlertSettings = new ArrayList<>(m_disabledAlertSettings);
		// The ID and the discovery config are shared between the copies, not duplicated.
		clone.m_id = m_id;
		clone.m_includedTargets = new ScanTargets(m_includedTargets);

		clone.m_excludedTargets = new ScanTargets(m_excludedTargets);
		clone.m_name = m_name;
		clone.m_scanConfigs = new ArrayList<>(m_scanConfigs);
		clone.m_scanCreds = new ArrayList<>(m_scanCreds);
		clone.m_webConfigs = new HashSet<>(m_webConfigs);
		clone.m_discoveryConfig = m_discoveryConfig;

		return clone;
	}

	public void clearIncludeScanTargets() {
		// Replaces the object outright, so a reference taken earlier from getIncludedScanTargets
		// still holds the old targets.
		this.m_includedTargets = new ScanTargets();
	}
}
