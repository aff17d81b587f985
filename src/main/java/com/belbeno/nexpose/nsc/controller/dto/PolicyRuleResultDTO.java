/*
 * Collects compliant and non-compliant asset counts for one rule and derives from them a display
 * name, a not-applicable flag and a compliance fraction. A new instance is marked not applicable.
 * A positive count passed to either count setter clears that flag, and nothing in this class sets
 * it back to true.
 */
package com.belbeno.nexpose.nsc.controller.dto;

public class PolicyRuleResultDTO{

	private String m_profile;
	private int m_numNonCompliantAssets;
	private int m_numCompliantAssets;
	private boolean m_notApplicable;
	private String m_policyName;
	private String m_description;
	private String m_ruleName;
	private String m_id;
	
	public PolicyRuleResultDTO(String ruleName, String policyName) {
		m_notApplicable = true;
		m_ruleName = ruleName;
		// The ID starts out equal to the rule name and changes only through setID.
		m_id = ruleName;
		m_policyName = policyName;
	}

	public void changeProfile(String profile) {
		m_profile = profile;
	}
	
	public String getPolicyName() {
		return m_policyName;
	}
	public void setPolicyName(String policyName) {
		m_policyName = policyName;
	}
	
	public String getDescription() {
		return m_description;
	}
	public void setDescription(String description) {
		m_description = description;
	}
	
	public String getID() {
		return m_id;
	}
	
	public void setID(String id) {
		m_id = id;
	}
	public String getRuleName() {
		StringBuilder format = new StringBuilder(m_ruleName);
		// With rule "R1" and profile "level1" the result is "R1 (Level1 Profile)". An empty
		// profile string makes charAt(0) throw StringIndexOutOfBoundsException.
		if(m_profile != null) {
			format = new StringBuilder(m_ruleName);
			format.append(" (");
			format.append(Character.toUpperCase(m_profile.charAt(0))).append(m_profile.substring(1));
			format.append(" Profile)");
		}
		return format.toString();
	}
	public void setNonCompliantAssets(int numNonCompliantAssets) {
		if( numNonCompliantAssets < 0 ) {
			throw new IllegalArgumentException("Non compliant assets must be zero or greater.");
		}
		// A zero count leaves the not-applicable flag as it was, so setting both counts to 0 keeps
		// the rule not applicable.
		if(numNonCompliantAssets > 0) {
			m_notApplicable = false;
		};
		m_numNonCompliantAssets = numNonCompliantAssets;
	}
	public void setRuleName(String ruleName) {
		m_ruleName = ruleName;
	}
	public void setCompliantAssets(int numCompliantAssets) {
		if( numCompliantAssets < 0 ) {
			throw new IllegalArgumentException("Compliant assets must be zero or greater.");
		}
		if( numCompliantAssets > 0 ) {
			m_notApplicable = false;
		}
		m_numCompliantAssets = numCompliantAssets;
	}

	public int getNonCompliantAssets() {
		return m_numNonCompliantAssets;
	}
	
	public boolean isNotApplicable() {
		return m_notApplicable;
	}

	public int getCompliantAssets() {
		return m_numCompliantAssets;
	}

	public float getCompliancePercentage() {
		// When both counts are zero, this returns 0 instead of the NaN that 0f/0f would give.
		if(m_numCompliantAssets + m_numNonCompliantAssets == 0) {
			return 0;
		}
		// Returns a fraction from 0 to 1, not a percentage: 3 compliant and 1 non-compliant give
		// 3/4 = 0.75.
		return (((float)m_numCompliantAssets)/(float)(m_numCompliantAssets + m_numNonCompliantAssets));
	}



}
