/*
 * Maps a role and its privileges to and from XML through JAXB. The outer type carries the role's
 * full name, description and enabled flag, and it holds three privilege groups: global, site and
 * asset-group. Each group is a static nested class whose members are empty PrivilegeType
 * subclasses, one per XML element. With XmlAccessType.NONE only the annotated properties are
 * bound, so data comes in through the setters on unmarshal and goes out through the getters on
 * marshal. Every group and every privilege member is created when its owner is constructed, so a
 * new object already holds a complete tree, and elements missing from the input keep those
 * defaults. The three group setters and setFullName validate their input; no other setter does.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * NONE makes JAXB bind only the members of this class that carry an XmlElement or XmlAttribute
 * annotation, never the m_ fields directly. The empty propOrder maps the child elements to an
 * unordered group, so GlobalPrivileges, SitePrivileges, AssetGroupPrivileges and Description may
 * arrive in any order.
 */
@XmlAccessorType(XmlAccessType.NONE)
@XmlType(name = "RoleType", propOrder = {

})
public class RoleType extends RoleNameType {

    // Each privilege group starts as a fresh default instance, and the group setters refuse null.
    // Through the methods shown here, these three getters therefore never return null.
    protected RoleType.GlobalPrivileges m_globalPrivileges = new RoleType.GlobalPrivileges();
    protected RoleType.SitePrivileges m_sitePrivileges = new RoleType.SitePrivileges();
    protected RoleType.AssetGroupPrivileges m_assetGroupPrivileges = new RoleType.AssetGroupPrivileges();
    // Has no default and no check, so it stays null until set, and it may be set back to null or
    // to text of any length.
    protected String m_description;
    // Starts as an empty string, which is a value setFullName itself would reject. It keeps that
    // value only until a full name is set, either by a caller or by JAXB on unmarshal; an empty or
    // over-long full-name attribute in incoming XML makes that setter throw.
    protected String m_fullName = new String();
    // Is a primitive that defaults to false, so marshalling writes enabled="false" instead of
    // leaving the attribute out.
    protected boolean m_enabled;
    // Inclusive upper bound on the full name's length, counted in UTF-16 chars by String.length():
    // 256 passes and 257 fails.
    private static final int MAX_CHAR = 256;

    /**
     * Gets the value of the globalPrivileges property.
     */
    @XmlElement(name = "GlobalPrivileges")
    public GlobalPrivileges getGlobalPrivileges() {
        return m_globalPrivileges;
    }

    /**
     * Sets the value of the globalPrivileges property.
     */
    public void setGlobalPrivileges(GlobalPrivileges value) {
        // Rejecting null keeps every role carrying a global privilege block; the site and
        // asset-group setters apply the same guard.
        if (value == null) {
            throw new IllegalArgumentException("Global Privilege is mandatory");
        }
        this.m_globalPrivileges = value;
    }

    public SitePrivileges getSitePrivileges() {
        return m_sitePrivileges;
    }

    // For this pair the binding annotation sits on the setter rather than the getter. JAXB treats
    // a getter and setter as one property either way, so SitePrivileges is still read on unmarshal
    // and written on marshal.
    @XmlElement(name = "SitePrivileges")
    public void setSitePrivileges(SitePrivileges value) {
        if (value == null) {
            throw new IllegalArgumentException("Site Privilege is mandatory");
        }
        this.m_sitePrivileges = value;
    }

    /**
     * Gets the value of the assetGroupPrivileges property.
     */
    @XmlElement(name = "AssetGroupPrivileges")
    public AssetGroupPrivileges getAssetGroupPrivileges() {
        return m_assetGroupPrivileges;
    }

    /**
     * Sets the value of the assetGroupPrivileges property.
     */
    public void setAssetGroupPrivileges(AssetGroupPrivileges value) {
        // Refusing null here keeps all three groups present, so a marshalled role always has a
        // block to write for each group.
        if (value == null) {
            throw new IllegalArgumentException("AssetGroup Privilege is mandatory");
        }
        this.m_assetGroupPrivileges = value;
    }

    /**
     * Gets the value of the description property.
     */
    @XmlElement(name = "Description")
    public String getDescription() {
        return m_description;
    }

    /**
     * Sets the value of the description property.
     */
    public void setDescription(String value) {
        // Accepts null and any length, unlike setFullName. A null description is left out of the
        // marshalled XML instead of being written as an empty element.
        this.m_description = value;
    }

    /**
     * Gets the value of the fullName property.
     */
    @XmlAttribute(name = "full-name")
    public String getFullName() {
        return m_fullName;
    }

    /**
     * Sets the value of the fullName property.
     */
    public void setFullName(String value) {
        // Rejects both null and the empty string. Once this setter has run, the stored name
        // therefore has 1 to MAX_CHAR characters. Null is tested first, so isEmpty is never called
        // on null.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("The role full name cannot be null");
        }
        // Example: a 300-character name fails here with a message built from MAX_CHAR that ends
        // "greater than 256 characters". Because the assignment below is skipped, m_fullName keeps
        // its previous value.
        if (value.length() > MAX_CHAR) {
            throw new IllegalArgumentException("The role full name cannot be greater than " + MAX_CHAR + " characters");
        }
        this.m_fullName = value;
    }

    // Written as a required attribute. The setter below has no annotation because JAXB pairs it
    // with this getter under the property name enabled.
    @XmlAttribute(name = "enabled", required = true)
    public boolean isEnabled() {
        return m_enabled;
    }

    // Any boolean is stored as given; there is no check here, unlike the full-name setter.
    public void setEnabled(boolean value) {
        this.m_enabled = value;
    }

    // Groups the ten per-site privileges. The name "" makes this an anonymous schema type defined
    // inline under the SitePrivileges element, and the empty propOrder lets its ten children
    // appear in any order.
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlType(name = "", propOrder = {

    })
    public static class SitePrivileges {

        // Five members are created at declaration and the other five are left to the constructor.
        // Field initializers run before the constructor body, so the ConfigureTargets and
        // ConfigureEngines instances the constructor makes replace the ones made here.
        protected RoleType.SitePrivileges.ViewAssetData m_viewAssetData = new RoleType.SitePrivileges.ViewAssetData();
        protected RoleType.SitePrivileges.ConfigureSiteSettings m_configureSiteSettings = new RoleType.SitePrivileges.ConfigureSiteSettings();
        protected RoleType.SitePrivileges.ConfigureTargets m_configureTargets = new RoleType.SitePrivileges.ConfigureTargets();
        protected RoleType.SitePrivileges.ConfigureEngines m_configureEngines = new RoleType.SitePrivileges.ConfigureEngines();
        protected RoleType.SitePrivileges.ConfigureScanTemplates m_configureScanTemplates = new RoleType.SitePrivileges.ConfigureScanTemplates();
        protected RoleType.SitePrivileges.ConfigureAlerts m_configureAlerts;
        protected RoleType.SitePrivileges.ConfigureCredentials m_configureCredentials;
        protected RoleType.SitePrivileges.ConfigureScheduleScans m_configureScheduleScans;
        protected RoleType.SitePrivileges.ManualScans m_manualScans;
        protected RoleType.SitePrivileges.PurgeData m_purgeData;

        // After this body runs, all ten members are non-null, so a default SitePrivileges marshals
        // every one of its required elements.
        public SitePrivileges() {
            m_configureTargets = new RoleType.SitePrivileges.ConfigureTargets();
            m_configureEngines = new RoleType.SitePrivileges.ConfigureEngines();
            m_configureScheduleScans = new RoleType.SitePrivileges.ConfigureScheduleScans();
            m_configureAlerts = new RoleType.SitePrivileges.ConfigureAlerts();
            m_configureCredentials = new RoleType.SitePrivileges.ConfigureCredentials();
            m_manualScans = new RoleType.SitePrivileges.ManualScans();
            m_purgeData = new RoleType.SitePrivileges.PurgeData();
        }

        // The getter annotation binds the whole property, so JAXB calls the unannotated setter
        // below on unmarshal.
        @XmlElement(name = "ViewAssetData", required = true)
        public RoleType.SitePrivileges.ViewAssetData getViewAssetData() {
            return m_viewAssetData;
        }

        // Unlike the outer RoleType setters, none of the nested setters checks for null. Passing
        // null makes the matching getter return null from then on.
        public void setViewAssetData(RoleType.SitePrivileges.ViewAssetData value) {
            this.m_viewAssetData = value;
        }

        @XmlElement(name = "ConfigureSiteSettings", required = true)
        public RoleType.SitePrivileges.ConfigureSiteSettings getConfigureSiteSettings() {
            return m_configureSiteSettings;
        }

        public void setConfigureSiteSettings(RoleType.SitePrivileges.ConfigureSiteSettings value) {
            this.m_configureSiteSettings = value;
        }

        @XmlElement(name = "ConfigureTargets", required = true)
        public RoleType.SitePrivileges.ConfigureTargets getConfigureTargets() {
            return m_configureTargets;
        }

        public void setConfigureTargets(RoleType.SitePrivileges.ConfigureTargets value) {
            this.m_configureTargets = value;
        }

        @XmlElement(name = "ConfigureEngines", required = true)
        public RoleType.SitePrivileges.ConfigureEngines getConfigureEngines() {
            return m_configureEngines;
        }

        public void setConfigureEngines(RoleType.SitePrivileges.ConfigureEngines value) {
            this.m_configureEngines = value;
        }

        @XmlElement(name = "ConfigureScanTemplates", required = true)
        public RoleType.SitePrivileges.ConfigureScanTemplates getConfigureScanTemplates() {
            return m_configureScanTemplates;
        }

        public void setConfigureScanTemplates(RoleType.SitePrivileges.ConfigureScanTemplates value) {
            this.m_configureScanTemplates = value;
        }

        @XmlElement(name = "ConfigureAlerts", required = true)
        public RoleType.SitePrivileges.ConfigureAlerts getConfigureAlerts() {
            return m_configureAlerts;
        }

        public void setConfigureAlerts(RoleType.SitePrivileges.ConfigureAlerts value) {
            this.m_configureAlerts = value;
        }

        @XmlElement(name = "ConfigureCredentials", required = true)
        public RoleType.SitePrivileges.ConfigureCredentials getConfigureCredentials() {
            return m_configureCredentials;
        }

        public void setConfigureCredentials(RoleType.SitePrivileges.ConfigureCredentials value) {
            this.m_configureCredentials = value;
        }

        @XmlElement(name = "ConfigureScheduleScans", required = true)
        public RoleType.SitePrivileges.ConfigureScheduleScans getConfigureScheduleScans() {
            return m_configureScheduleScans;
        }

        public void setConfigureScheduleScans(RoleType.SitePrivileges.ConfigureScheduleScans value) {
            this.m_configureScheduleScans = value;
        }

        @XmlElement(name = "ManualScans", required = true)
        public RoleType.SitePrivileges.ManualScans getManualScans() {
            return m_manualScans;
        }

        public void setManualScans(RoleType.SitePrivileges.ManualScans value) {
            this.m_manualScans = value;
        }

        @XmlElement(name = "PurgeData", required = true)
        public RoleType.SitePrivileges.PurgeData getPurgeData() {
            return m_purgeData;
        }

        public void setPurgeData(RoleType.SitePrivileges.PurgeData value) {
            this.m_purgeData = value;
        }

        // Each site privilege is an empty subclass of PrivilegeType with an anonymous XML type.
        // Every element therefore gets its own Java class while sharing whatever PrivilegeType
        // binds. This ViewAssetData is a different class from the one in AssetGroupPrivileges.
        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ViewAssetData extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class PurgeData extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManualScans extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureTargets extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureSiteSettings extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureScheduleScans extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureScanTemplates extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureEngines extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureCredentials extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureAlerts extends PrivilegeType {

        }

    }

    // Groups the twenty global privileges. It is bound the same way as SitePrivileges: an
    // anonymous inline type whose children may appear in any order.
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlType(name = "", propOrder = {

    })
    public static class GlobalPrivileges {

        // All twenty members are built here at declaration and there is no explicit constructor,
        // so every global privilege exists as soon as the group is constructed.
        protected RoleType.GlobalPrivileges.CreateReports m_createReports = new RoleType.GlobalPrivileges.CreateReports();
        protected RoleType.GlobalPrivileges.ConfigureGlobalSettings m_configureGlobalSettings = new RoleType.GlobalPrivileges.ConfigureGlobalSettings();
        protected RoleType.GlobalPrivileges.ManageSites m_manageSites = new RoleType.GlobalPrivileges.ManageSites();
        protected RoleType.GlobalPrivileges.ManageAssetGroups m_manageAssetGroups = new RoleType.GlobalPrivileges.ManageAssetGroups();
        protected RoleType.GlobalPrivileges.ManageScanTemplates m_manageScanTemplates = new RoleType.GlobalPrivileges.ManageScanTemplates();
        protected RoleType.GlobalPrivileges.ManageReportTemplates m_manageReportTemplates = new RoleType.GlobalPrivileges.ManageReportTemplates();
        protected RoleType.GlobalPrivileges.ManageScanEngines m_manageScanEngines = new RoleType.GlobalPrivileges.ManageScanEngines();
        protected RoleType.GlobalPrivileges.SubmitVulnExceptions m_submitVulnExceptions = new RoleType.GlobalPrivileges.SubmitVulnExceptions();
        protected RoleType.GlobalPrivileges.ApproveVulnExceptions m_approveVulnExceptions = new RoleType.GlobalPrivileges.ApproveVulnExceptions();
        protected RoleType.GlobalPrivileges.DeleteVulnExceptions m_deleteVulnExceptions = new RoleType.GlobalPrivileges.DeleteVulnExceptions();
        protected RoleType.GlobalPrivileges.CreateTickets m_createTickets = new RoleType.GlobalPrivileges.CreateTickets();
        protected RoleType.GlobalPrivileges.CloseTickets m_closeTickets = new RoleType.GlobalPrivileges.CloseTickets();
        protected RoleType.GlobalPrivileges.TicketAssignee m_ticketAssignee = new RoleType.GlobalPrivileges.TicketAssignee();
        protected RoleType.GlobalPrivileges.AddUsersToGroup m_addUsersToGroup = new RoleType.GlobalPrivileges.AddUsersToGroup();
        protected RoleType.GlobalPrivileges.AddUsersToSite m_addUsersToSite = new RoleType.GlobalPrivileges.AddUsersToSite();
        protected RoleType.GlobalPrivileges.AddUsersToReport m_addUsersToReport = new RoleType.GlobalPrivileges.AddUsersToReport();
        protected RoleType.GlobalPrivileges.GenerateRestrictedReports m_generateRestrictedReports = new RoleType.GlobalPrivileges.GenerateRestrictedReports();
        protected RoleType.GlobalPrivileges.ManageDynamicAssetGroups m_manageDynamicAssetGroups = new RoleType.GlobalPrivileges.ManageDynamicAssetGroups();
        protected RoleType.GlobalPrivileges.ManagePolicies m_managePolicies = new RoleType.GlobalPrivileges.ManagePolicies();
        protected RoleType.GlobalPrivileges.ManageTags m_manageTags = new RoleType.GlobalPrivileges.ManageTags();

        // Every global getter carries required = true, which marks the element as required in the
        // schema JAXB derives from these classes. The setters beneath have no annotation and bind
        // through their getters.
        @XmlElement(name = "CreateReports", required = true)
        public RoleType.GlobalPrivileges.CreateReports getCreateReports() {
            return m_createReports;
        }

        public void setCreateReports(RoleType.GlobalPrivileges.CreateReports value) {
            this.m_createReports = value;
        }

        @XmlElement(name = "ConfigureGlobalSettings", required = true)
        public RoleType.GlobalPrivileges.ConfigureGlobalSettings getConfigureGlobalSettings() {
            return m_configureGlobalSettings;
        }

        public void setConfigureGlobalSettings(RoleType.GlobalPrivileges.ConfigureGlobalSettings value) {
            this.m_configureGlobalSettings = value;
        }

        @XmlElement(name = "ManageSites", required = true)
        public RoleType.GlobalPrivileges.ManageSites getManageSites() {
            return m_manageSites;
        }

        public void setManageSites(RoleType.GlobalPrivileges.ManageSites value) {
            this.m_manageSites = value;
        }

        @XmlElement(name = "ManageAssetGroups", required = true)
        public RoleType.GlobalPrivileges.ManageAssetGroups getManageAssetGroups() {
            return m_manageAssetGroups;
        }

        public void setManageAssetGroups(RoleType.GlobalPrivileges.ManageAssetGroups value) {
            this.m_manageAssetGroups = value;
        }

        @XmlElement(name = "ManageScanTemplates", required = true)
        public RoleType.GlobalPrivileges.ManageScanTemplates getManageScanTemplates() {
            return m_manageScanTemplates;
        }

        public void setManageScanTemplates(RoleType.GlobalPrivileges.ManageScanTemplates value) {
            this.m_manageScanTemplates = value;
        }

        @XmlElement(name = "ManageReportTemplates", required = true)
        public RoleType.GlobalPrivileges.ManageReportTemplates getManageReportTemplates() {
            return m_manageReportTemplates;
        }

        public void setManageReportTemplates(RoleType.GlobalPrivileges.ManageReportTemplates value) {
            this.m_manageReportTemplates = value;
        }

        @XmlElement(name = "ManageScanEngines", required = true)
        public RoleType.GlobalPrivileges.ManageScanEngines getManageScanEngines() {
            return m_manageScanEngines;
        }

        public void setManageScanEngines(RoleType.GlobalPrivileges.ManageScanEngines value) {
            this.m_manageScanEngines = value;
        }

        @XmlElement(name = "SubmitVulnExceptions", required = true)
        public RoleType.GlobalPrivileges.SubmitVulnExceptions getSubmitVulnExceptions() {
            return m_submitVulnExceptions;
        }

        public void setSubmitVulnExceptions(RoleType.GlobalPrivileges.SubmitVulnExceptions value) {
            this.m_submitVulnExceptions = value;
        }

        @XmlElement(name = "ApproveVulnExceptions", required = true)
        public RoleType.GlobalPrivileges.ApproveVulnExceptions getApproveVulnExceptions() {
            return m_approveVulnExceptions;
        }

        public void setApproveVulnExceptions(RoleType.GlobalPrivileges.ApproveVulnExceptions value) {
            this.m_approveVulnExceptions = value;
        }

        @XmlElement(name = "DeleteVulnExceptions", required = true)
        public RoleType.GlobalPrivileges.DeleteVulnExceptions getDeleteVulnExceptions() {
            return m_deleteVulnExceptions;
        }

        public void setDeleteVulnExceptions(RoleType.GlobalPrivileges.DeleteVulnExceptions value) {
            this.m_deleteVulnExceptions = value;
        }

        @XmlElement(name = "CreateTickets", required = true)
        public RoleType.GlobalPrivileges.CreateTickets getCreateTickets() {
            return m_createTickets;
        }

        public void setCreateTickets(RoleType.GlobalPrivileges.CreateTickets value) {
            this.m_createTickets = value;
        }

        @XmlElement(name = "CloseTickets", required = true)
        public RoleType.GlobalPrivileges.CloseTickets getCloseTickets() {
            return m_closeTickets;
        }

        public void setCloseTickets(RoleType.GlobalPrivileges.CloseTickets value) {
            this.m_closeTickets = value;
        }

        @XmlElement(name = "TicketAssignee", required = true)
        public RoleType.GlobalPrivileges.TicketAssignee getTicketAssignee() {
            return m_ticketAssignee;
        }

        public void setTicketAssignee(RoleType.GlobalPrivileges.TicketAssignee value) {
            this.m_ticketAssignee = value;
        }

        // These getters put AddUsersToSite before AddUsersToGroup, the reverse of the field order.
        // Because propOrder is empty the element order is not fixed, so neither order constrains
        // incoming XML.
        @XmlElement(name = "AddUsersToSite", required = true)
        public RoleType.GlobalPrivileges.AddUsersToSite getAddUsersToSite() {
            return m_addUsersToSite;
        }

        public void setAddUsersToSite(RoleType.GlobalPrivileges.AddUsersToSite value) {
            this.m_addUsersToSite = value;
        }

        @XmlElement(name = "AddUsersToGroup", required = true)
        public RoleType.GlobalPrivileges.AddUsersToGroup getAddUsersToGroup() {
            return m_addUsersToGroup;
        }

        public void setAddUsersToGroup(RoleType.GlobalPrivileges.AddUsersToGroup value) {
            this.m_addUsersToGroup = value;
        }

        @XmlElement(name = "AddUsersToReport", required = true)
        public RoleType.GlobalPrivileges.AddUsersToReport getAddUsersToReport() {
            return m_addUsersToReport;
        }

        public void setAddUsersToReport(RoleType.GlobalPrivileges.AddUsersToReport value) {
            this.m_addUsersToReport = value;
        }

        @XmlElement(name = "GenerateRestrictedReports", required = true)
        public RoleType.GlobalPrivileges.GenerateRestrictedReports getGenerateRestrictedReports() {
            return m_generateRestrictedReports;
        }

        public void setGenerateRestrictedReports(RoleType.GlobalPrivileges.GenerateRestrictedReports value) {
            this.m_generateRestrictedReports = value;
        }

        @XmlElement(name = "ManageDynamicAssetGroups", required = true)
        public RoleType.GlobalPrivileges.ManageDynamicAssetGroups getManageDynamicAssetGroups() {
            return m_manageDynamicAssetGroups;
        }

        public void setManageDynamicAssetGroups(RoleType.GlobalPrivileges.ManageDynamicAssetGroups value) {
            this.m_manageDynamicAssetGroups = value;
        }

        @XmlElement(name = "ManagePolicies", required = true)
        public RoleType.GlobalPrivileges.ManagePolicies getManagePolicies() {
            return m_managePolicies;
        }

        public void setManagePolicies(RoleType.GlobalPrivileges.ManagePolicies value) {
            this.m_managePolicies = value;
        }

        @XmlElement(name = "ManageTags", required = true)
        public RoleType.GlobalPrivileges.ManageTags getManageTags() {
            return m_manageTags;
        }

        public void setManageTags(RoleType.GlobalPrivileges.ManageTags value) {
            this.m_manageTags = value;
        }

        // Each global privilege is an empty PrivilegeType subclass with an anonymous type. This
        // ties each element name to a distinct Java type; the classes are reached only through
        // their typed getters, so the order they are declared in has no effect.
        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageTags extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManagePolicies extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageDynamicAssetGroups extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class GenerateRestrictedReports extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class AddUsersToReport extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class AddUsersToGroup extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class AddUsersToSite extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class TicketAssignee extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class CloseTickets extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class CreateTickets extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class DeleteVulnExceptions extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ApproveVulnExceptions extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class SubmitVulnExceptions extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageScanEngines extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageReportTemplates extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageScanTemplates extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageAssetGroups extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ManageSites extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureGlobalSettings extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class CreateReports extends PrivilegeType {

        }

    }

    // Groups the two privileges granted per asset group, bound like the other groups with an
    // anonymous, unordered type.
    @XmlAccessorType(XmlAccessType.NONE)
    @XmlType(name = "", propOrder = {

    })
    public static class AssetGroupPrivileges {

        // Both members exist from construction. The setters below accept null without a check,
        // unlike setAssetGroupPrivileges on the outer class.
        protected RoleType.AssetGroupPrivileges.ViewAssetData m_viewAssetData = new RoleType.AssetGroupPrivileges.ViewAssetData();
        protected RoleType.AssetGroupPrivileges.ConfigureAssets m_configureAssets = new RoleType.AssetGroupPrivileges.ConfigureAssets();

        @XmlElement(name = "ViewAssetData", required = true)
        public RoleType.AssetGroupPrivileges.ViewAssetData getViewAssetData() {
            return m_viewAssetData;
        }

        public void setViewAssetData(RoleType.AssetGroupPrivileges.ViewAssetData value) {
            this.m_viewAssetData = value;
        }

        @XmlElement(name = "ConfigureAssets", required = true)
        public RoleType.AssetGroupPrivileges.ConfigureAssets getConfigureAssets() {
            return m_configureAssets;
        }

        public void setConfigureAssets(RoleType.AssetGroupPrivileges.ConfigureAssets value) {
            this.m_configureAssets = value;
        }

        // A separate class from SitePrivileges.ViewAssetData even though both map an element named
        // ViewAssetData, so Java keeps the two scopes as distinct types.
        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ViewAssetData extends PrivilegeType {

        }

        @XmlAccessorType(XmlAccessType.NONE)
        @XmlType(name = "")
        public static class ConfigureAssets extends PrivilegeType {

        }

    }

}
