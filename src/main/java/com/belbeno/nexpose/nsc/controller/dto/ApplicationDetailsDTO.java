/*
 * Mutable bean that gathers the current user's name, privileges and UI flags with product
 * configuration, feature set, boot mode, notifications and a release-notes URL into one response
 * object. Jackson serializes it through the getters, whose @JsonProperty names set the JSON keys.
 * Several keys differ from the Java names, such as "oemConfig" for getOemConfigDTO, "featureSet"
 * for getFeatureSetDTO and "tourViewed" for isTourViewed. The setters store values as given,
 * without checks.
 */
package com.belbeno.nexpose.nsc.controller.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.system.notification.ProductNotification;

import java.util.List;

public class ApplicationDetailsDTO {

	/**
	 * List stored by reference as passed to setUserPrivileges; it stays null until set.
	 */
	private List<String> m_userPrivileges;
	private OEMConfigDTO m_oemConfigDTO;
	private FeatureSetDTO m_featureSetDTO;
	private String m_bootMode;
	private boolean m_admin;
	private boolean m_hasLatestNews;
	private boolean m_isTourViewed;
	private boolean m_dashboardTourViewed;
	private boolean m_isInAppTrainingViewed;
	private boolean m_canUserSeeAdminTab;
	private boolean m_centricsEnabled;
	private String m_userName;
	private List<ProductNotification> m_notifications;
	private String m_releaseNotesURL;

	/**
	 * Fields start at null or false, so any value the caller leaves unset is written out as null
	 * or false.
	 */
	public ApplicationDetailsDTO() {
	}

	@JsonProperty("userPrivileges")
	public List<String> getUserPrivileges() {
		return m_userPrivileges;
	}

	/**
	 * @param userPrivileges List of user privileges to be included in the response bean.
	 */
	public void setUserPrivileges(List<String> userPrivileges) {
		m_userPrivileges = userPrivileges;
	}

	@JsonProperty("oemConfig")
	public OEMConfigDTO getOemConfigDTO() {
		return m_oemConfigDTO;
	}

	public void setOemConfigDTO(OEMConfigDTO oemConfigDTO) {
		m_oemConfigDTO = oemConfigDTO;
	}

	@JsonProperty("featureSet")
	public FeatureSetDTO getFeatureSetDTO() {
		return m_featureSetDTO;
	}

	public void setFeatureSetDTO(FeatureSetDTO featureSetDTO) {
		m_featureSetDTO = featureSetDTO;
	}

	@JsonProperty("bootMode")
	public String getBootMode() {
		return m_bootMode;
	}

	public void setBootMode(String bootMode) {
		m_bootMode = bootMode;
	}

	/**
	 * Separate from canUserSeeAdminTab; the two flags are set independently and nothing here keeps
	 * them consistent.
	 */
	@JsonProperty("admin")
	public boolean isAdmin() {
		return m_admin;
	}

	public void setAdmin(boolean admin) {
		m_admin = admin;
	}

	@JsonProperty("hasLatestNews")
	public boolean isHasLatestNews() {
		return m_hasLatestNews;
	}

	public void setHasLatestNews(boolean hasLatestNews) {
		m_hasLatestNews = hasLatestNews;
	}

	@JsonProperty("tourViewed")
	public boolean isTourViewed() {
		return m_isTourViewed;
	}

	/**
	 * The setter carries an Is in its name, while the getter is isTourViewed and the JSON key is
	 * "tourViewed".
	 */
	public void setIsTourViewed(boolean isTourViewed) {
		m_isTourViewed = isTourViewed;
	}

	/**
	 * The annotation is what lets Jackson treat this has-prefixed method as a property getter
	 * under the key "dashboardTourViewed".
	 */
	@JsonProperty("dashboardTourViewed")
	public boolean hasDashboardTourViewed() {
		return m_dashboardTourViewed;
	}

	public void setDashboardTourViewed(boolean dashboardTourViewed) {
		m_dashboardTourViewed = dashboardTourViewed;
	}

	@JsonProperty("canUserSeeAdminTab")
	public boolean isCanUserSeeAdminTab() {
		return m_canUserSeeAdminTab;
	}

	public void setCanUserSeeAdminTab(boolean canUserSeeAdminTab) {
		m_canUserSeeAdminTab = canUserSeeAdminTab;
	}

	@JsonProperty("centricsEnabled")
	public boolean isCentricsEnabled() {
		return m_centricsEnabled;
	}

	public void setCentricsEnabled(boolean centricsEnabled) {
		m_centricsEnabled = centricsEnabled;
	}

	@JsonProperty("userName")
	public String getUserName() {
		return m_userName;
	}

	public void setUserName(String userName) {
		m_userName = userName;
	}

	/**
	 * Returns the list passed to setNotifications rather than a copy, so later changes to that
	 * list show up in the response.
	 */
	@JsonProperty("notifications")
	public List<ProductNotification> getNotifications() {
		return m_notifications;
	}

	public void setNotifications(List<ProductNotification> notifications) {
		m_notifications = notifications;
	}

	@JsonProperty("inAppTrainingViewed")
	public boolean isInAppTrainingViewed() {
		return m_isInAppTrainingViewed;
	}

	public void setIsInAppTrainingViewed(boolean isInAppTrainingViewed) {
		m_isInAppTrainingViewed = isInAppTrainingViewed;
	}

	@JsonProperty("releaseNotesURL")
	public String getReleaseNotesURL() {
		return m_releaseNotesURL;
	}

	public void setReleaseNotesURL(String releaseNotesURL) {
		m_releaseNotesURL = releaseNotesURL;
	}

}
