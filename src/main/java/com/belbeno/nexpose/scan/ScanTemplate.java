package com.belbeno.nexpose.scan;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.scan.config.ScanTemplateDescriptor;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Class which defines common scanning configurations
 */
public class ScanTemplate extends BaseScanTemplate {
	/**
	 * Held apart from the local flag. isControlsScanningEnabled ORs the two, so clearing the local
	 * flag has no effect while this flag is set.
	 */
	private boolean m_globalControlScanEnabled;
	private boolean m_localControlScanEnabled = false;
	private boolean m_disablePolicyScan;

	public ScanTemplate() {
	}

	/**
	 * Instantiates a new ScanTemplate object.
	 * 
	 * @param uid  the UID of the template
	 * @param settings  the settings map
	 */
	public ScanTemplate(String uid, Map<String, ScanTemplateDescriptor> settings) {
		super(uid, settings);
	}

	/**
	 * Instantiates a new ScanTemplate object.
	 * 
	 * @param key  the key
	 * @param settings  the settings object
	 */
	public ScanTemplate(String key, ScanTemplateDescriptor settings) {
		super(key, settings);
	}

	/**
	 * Instantiates a new ScanTemplate object. This method acts as a "copy constructor".
	 * 
	 * @param base  an existing BaseScanTemplate
	 */
	public ScanTemplate(BaseScanTemplate base) {
		super(base);
	}

	/**
	 * Checks if this template contains a user-defined ("custom") benchmark
	 * 
	 * @return A boolean indicating whether this template contains a custom benchmark
	 */
	public boolean hasCustomContent() {
		PolicyID currentPolicyID;
		boolean result = false;

		// Stops at the first enabled policy whose benchmark is not built in. With no enabled
		// policies it returns false.
		for(Iterator<PolicyID> it = m_enabledPolicies.iterator(); it.hasNext(); ) {
			currentPolicyID = it.next();

			if(!PolicyBenchmark.isBuiltInBenchmark(currentPolicyID.getPolicyBenchmarkID())) {
				result = true;

				break;
			}
		}

		return result;
	}

	@Override
	public void setPolicyScanDisabled(boolean disablePolicyScan) {
		m_disablePolicyScan = disablePolicyScan;
	}

	@Override
	public boolean isPolicyScanDisabled() {
		return m_disablePolicyScan;
	}

	public boolean isAdvancedPolicyScanDisabled() {
		// Controls scanning keeps this false. Otherwise it is true when policy scanning is
		// disabled or no policies are enabled.
		return !isControlsScanningEnabled() && (m_disablePolicyScan || m_enabledPolicies.isEmpty());
	}

	public void clearPolicySettings() {
		m_enabledPolicies.clear();
	}

	@Override
	public void enablePolicy(PolicyID policyID) {
		PolicyManager policyManager = PolicyManager.getInstance();
		// Stores the latest replacement rather than the ID passed in, so hasEnabledPolicy with the
		// original ID can return false afterwards.
		PolicyID replacementPolicyID = policyManager.getLatestReplacementPolicyID(policyID);

		m_enabledPolicies.add(replacementPolicyID);
	}

	@Override
	public boolean hasEnabledPolicy(PolicyID policyID) {
		return m_enabledPolicies.contains(policyID);
	}

	@Override
	public Collection<PolicyID> getEnabledPolicies() {
		// Returns the live collection, so changes made by callers alter this template.
		return m_enabledPolicies;
	}

	@Override
	public void setControlsScanningEnabled(boolean enabled) {
		m_localControlScanEnabled = enabled;
	}

	@Override
	public boolean isControlsScanningEnabled() {
		return m_localControlScanEnabled || m_globalControlScanEnabled;
	}

	@Override
	public boolean isGlobalControlsScanEnabled() {
		return m_globalControlScanEnabled;
	}

	@Override
	public void setGlobalControlsScanEnabled(boolean enabled) {
		m_globalControlScanEnabled = enabled;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		ScanTemplate template = new ScanTemplate(this);
		// The ID is set explicitly so the clone reports the same ID as this template.
		template.setID(getID());

		return template;
	}
}
