package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.credential.cert.X509Utils;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.vmware.nsx.ApplyServiceStatus.ServiceStatus;
import com.belbeno.nexpose.vmware.nsx.NSXConfig.NSXIdentifier;

import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class NSXConnectionManager {

    private NSXRestAPIClient m_client;
    private Map<String, String> m_tagNameIDs;
    private NSXConfig m_config;
    private int m_serverPort;
    private X509Certificate m_serverCertificate;
    private X509Certificate m_webCertificate;

    /**
     * Built upon an NSXConfig.
     * @param config Must not be null.
     * @param webCertificate The Web certificate whose thumbprint is registered with the NSX service manager.
     * @param serverCertificate The certificate presented to the NSX server when creating the service.
     * @param serverPort The port registered with the NSX service manager for callbacks.
     * @throws UnknownHostException If the HTTPS callback for the NSXServer registration cannot be resolved for this server.
     */
    public NSXConnectionManager(
            final NSXConfig config, final X509Certificate webCertificate, final X509Certificate serverCertificate,
            final int serverPort
    ) throws UnknownHostException {
        // Fail fast here, because every later step reads the config and the REST client is built
        // from it.
        Objects.requireNonNull(config, "The NSX config cannot be null.");
        m_webCertificate = webCertificate;
        m_serverCertificate = serverCertificate;
        m_serverPort = serverPort;
        m_config = config;
        // The client must exist before the three configure steps below, since each of them calls
        // the NSX server through it.
        m_client = new NSXRestAPIClient(config.getAddress(), config.getUserName(), config.getCredentials().getPassword());
        // Order matters: registration may store new NSX identifiers on the config before tags are
        // looked up.
        configureRegistration(config.getCallbackUserName(), config.getCallbackPassword(), config.getCallbackAddress());
        configurePolicyTemplates();
        configureTags();
     }

    /**
     * Returns null for a name that configureTags did not find on the NSX server.
     */
    public String getTagID(final String tagName) {
        return m_tagNameIDs.get(tagName);
    }

    /**
     * Gets the NSX identifiers of the config.
     * @return The map of NSXIdentifier and String (ID).
     */
    public Map<NSXIdentifier, String> getNSXIdentifiers() {
        return m_config.getNSXIdentifiers();
    }

    /**
     * @see ApplyServiceStatus
     */
    public void applyServiceStatus(ServiceStatus status, String vendorInstanceId, String vmId, String message) {
        new ApplyServiceStatus(vendorInstanceId, status, vmId, message).doRequest(m_client);
    }

    /**
     * @see GetVMIDForUUID
     */
    public String getVMIDForUUID(final String uuid) {
        return new GetVMIDForUUID(uuid).doRequest(m_client);
    }

    /**
     * Applies a security tag to a given virtual machine.
     * @see ApplySecurityTag
     */
    public void applyTagToVM(final String vmid, final String tagId) {
        new ApplySecurityTag(vmid, tagId).doRequest(m_client);
    }

    /**
     * Removes a security tag from a given virtual machine.
     * @see UnApplySecurityTag
     */
    public void removeTagFromVM(final String vmid, final String tagId) {
        new UnApplySecurityTag(vmid, tagId).doRequest(m_client);
    }

    /**
     * Removes the NSX items from a manager.
     *
     * @throws InterruptedException If waiting in between deletion checks for the deployment to get cleaned up.
     */
    public void uninstall() throws InterruptedException {
        // Identifiers come from the config. If registration found an existing service manager,
        // this is whatever the config already held.
        Map<NSXIdentifier, String> m = m_config.getNSXIdentifiers();
        // A missing service manager means an earlier uninstall finished, so calling this again is
        // a no-op.
        if (!new ExistsServiceManager(m.get(NSXIdentifier.SERVICE_MANAGER_ID)).doRequest(m_client)) {
            LoggerConstants.DEFAULT_LOGGER.info(
                    "The service manager {} has been confirmed to not exist on the NSX server. Assume uninstalled already and skip this uninstall attempt.",
                    m.get(NSXIdentifier.SERVICE_MANAGER_ID)
            );
            return;
        }
        final String tmpServiceId = m.get(NSXIdentifier.SERVICE_ID);
        LoggerConstants.DEFAULT_LOGGER.info("Uninstalling NSX service with an id of {}.", tmpServiceId);
        // Cluster IDs are read before the deployments are deleted, so the loop below still knows
        // which clusters to clean.
        final List<String> clusterIDs = new GetClusterIDs(tmpServiceId).doRequest(m_client);
        LoggerConstants.DEFAULT_LOGGER.info("Service {} is deployed on these clusters ({}).", tmpServiceId, StringUtils.arrayToCommaDelimitedString(clusterIDs.toArray()));

        // Delete the security policies that use the service.
        List<String> securityPolicyIds = new GetSecurityPolicyIDs(tmpServiceId).doRequest(m_client);
        LoggerConstants.DEFAULT_LOGGER.info("Service {} is used by these security policies ({}).", tmpServiceId, StringUtils.arrayToCommaDelimitedString(securityPolicyIds.toArray()));
        // Policies that use the service are deleted before the service instance, deployments and
        // service they refer to.
        for (final String id : securityPolicyIds) {
            new DeleteSecurityPolicy(id).doRequest(m_client);
            LoggerConstants.DEFAULT_LOGGER.info("Removed security policy {}.", id);
        }

        // Remove the service instance.
        new DeleteServiceInstance(m.get(NSXIdentifier.SERVICEINSTANCE_ID)).doRequest(m_client);
        LoggerConstants.DEFAULT_LOGGER.info("Removed the service instance {}.", m.get(NSXIdentifier.SERVICEINSTANCE_ID));

        // Delete service deployments if any.
        for (final String clusterId : clusterIDs) {
            new DeleteServiceDeployments(Arrays.asList(tmpServiceId), clusterId).doRequest(m_client);
            LoggerConstants.DEFAULT_LOGGER.info("Removed services {} on cluster {}.", tmpServiceId, clusterId);
        }

        // Check to see if the delete performed above was effective, polling every 30 seconds.
        if (!clusterIDs.isEmpty()) {
            int count = 0;
            while (!new GetClusterIDs(tmpServiceId).doRequest(m_client).isEmpty()) {
                if (count > 6) {
                    LoggerConstants.DEFAULT_LOGGER.error(
                            "Unable to confirm deployed services were removed with 3 minutes. Attempting to delete the service {}",
                            tmpServiceId);
                    break;
                }
                Thread.sleep(1000 * 30);
                count++;
            }
        }

        // Remove the service profiles created from the default vendor template.
        List<NexposeServiceProfile> nsxProfiles = new GetServiceProfiles().doRequest(m_client);
        LoggerConstants.DEFAULT_LOGGER.info(
                "Determine which service profile among ({}) to remove.",
                nsxProfiles.stream().map(NexposeServiceProfile::getID).collect(Collectors.toList())
        );
        for (NexposeServiceProfile profile : nsxProfiles) {
            // Matches the vendor ID given to the template that configureRegistration adds, so
            // profiles from other templates are kept.
            if ("default-nsc-config".equals(profile.getIdFromVendor())) {
                LoggerConstants.DEFAULT_LOGGER.info("Removing service profile {}", profile);
                new DeleteServiceProfile(profile.getID()).doRequest(m_client);
            }
        }
        // Remove the service now that it's not being used.
        new DeleteService(tmpServiceId).doRequest(m_client);
        LoggerConstants.DEFAULT_LOGGER.info("Removed service {}.", tmpServiceId);

        // Remove the service manager under which it was created.
        new DeleteServiceManager(m.get(NSXIdentifier.SERVICE_MANAGER_ID)).doRequest(m_client);
        LoggerConstants.DEFAULT_LOGGER.info("Removed service manager {} to complete uninstallation.", m.get(NSXIdentifier.SERVICE_MANAGER_ID));
    }

    /**
     * @return Outputs the NSXConfig ID.
     */
    public NSXConfigID getConfigID() {
        return m_config.getConfigID();
    }

    /**
     * Checks to see if the config already exists.  If it does not it assumes this is a new config and registers.
     * @param callbackUserName Must not be null.
     * @param callbackPassword Must not be null.
     * @param callbackAddress The address that NSX will use to callback to.  Also used to determine if the config
     *                        has already been registered.
     * @throws UnknownHostException If this host name cannot be resolved the registration is not able to be completed.
     */
    private void configureRegistration(
            final String callbackUserName, final String callbackPassword, final String callbackAddress
    ) throws UnknownHostException {
        // Null callback credentials are rejected even when a matching service manager already
        // exists and nothing is registered.
        Objects.requireNonNull(callbackUserName, "The callback username cannot be null");
        Objects.requireNonNull(callbackPassword, "The callback password cannot be null");
        final List<NexposeServiceManager> managers = new GetServiceManagers().doRequest(m_client);
        String tmpServiceManagerID = null;
        // Hostnames are compared ignoring case. If several managers match, the last one in the
        // list wins.
        for (final NexposeServiceManager sm : managers) {
            LoggerConstants.DEFAULT_LOGGER.info("Checking service manager {} with hostname {}", sm.getID(), sm.getHostname());
            if (sm.getHostname().equalsIgnoreCase(callbackAddress)) {
                tmpServiceManagerID = sm.getID();
            }
        }
        // When a manager is found, nothing is created and the config's identifiers are left as
        // they are.
        if (tmpServiceManagerID != null) {
            LoggerConstants.DEFAULT_LOGGER.info("Found registered service manager for {} : {}", callbackAddress, tmpServiceManagerID);
        } else {
            LoggerConstants.DEFAULT_LOGGER.info("No registered service manager found for {}, registering...", callbackAddress);
            try {
                // Each create below needs the ID returned by the previous one: manager, then
                // service, then specs, instance and template.
                Map<NSXIdentifier, String> identifiers = new HashMap<>();
                final NexposeServiceManager mgr = new NexposeServiceManager(
                        callbackAddress, m_serverPort, callbackUserName, callbackPassword,
                        X509Utils.getThumbprint(m_webCertificate)
                );
                tmpServiceManagerID = new CreateServiceManager(mgr).doRequest(m_client);
                mgr.setID(tmpServiceManagerID);
                LoggerConstants.DEFAULT_LOGGER.info("Registered Nexpose security service with nsx@{} : {}", m_client.getHostname(), tmpServiceManagerID);
                identifiers.put(NSXIdentifier.SERVICE_MANAGER_ID, tmpServiceManagerID);
                final String tmpServiceId = new CreateService(tmpServiceManagerID, m_serverCertificate).doRequest(m_client);
                LoggerConstants.DEFAULT_LOGGER.info("Registered service ID {} under {}", tmpServiceId, tmpServiceManagerID);
                identifiers.put(NSXIdentifier.SERVICE_ID, tmpServiceId);
                // Two deployment specs are created under the same service, one passed 5 and one
                // passed 6. Each ID is stored separately.
                final String deploymentSpec5Id = new CreateServiceDeploymentSpec(tmpServiceId, mgr, 5).doRequest(m_client);
                LoggerConstants.DEFAULT_LOGGER.info("Registered deployment 5 spec {} under service {}", deploymentSpec5Id, tmpServiceId);
                identifiers.put(NSXIdentifier.DEPLOYMENT_SPEC5_ID, deploymentSpec5Id);
                final String deploymentSpec6Id = new CreateServiceDeploymentSpec(tmpServiceId, mgr, 6).doRequest(m_client);
                LoggerConstants.DEFAULT_LOGGER.info("Registered deployment 6 spec {} under service {}", deploymentSpec6Id, tmpServiceId);
                identifiers.put(NSXIdentifier.DEPLOYMENT_SPEC6_ID, deploymentSpec6Id);
                final String serviceInstanceId = new CreateServiceInstance(tmpServiceId).doRequest(m_client);
                LoggerConstants.DEFAULT_LOGGER.info("Created service instance ID {} under service {}", serviceInstanceId, tmpServiceId);
                identifiers.put(NSXIdentifier.SERVICEINSTANCE_ID, serviceInstanceId);
                final String vendorTemplateId = new AddVendorPolicyTemplate(
                        tmpServiceId, "default", "Default Rapid7 Nexpose configuration", "default-nsc-config")
                        .doRequest(m_client);
                LoggerConstants.DEFAULT_LOGGER.info("Created vendor template {} with name default for service {}.", vendorTemplateId, tmpServiceId);
                identifiers.put(NSXIdentifier.VENDOR_TEMPLATE_ID, vendorTemplateId);
                // Identifiers reach the config only after every create succeeds. If one throws,
                // objects already created stay on the NSX server and none of their IDs are stored.
                m_config.setNSXIdentifiers(identifiers);
            } catch (NoSuchAlgorithmException|CertificateException e) {
                // Thumbprint and certificate errors are wrapped so the constructor only declares
                // UnknownHostException.
                throw new RuntimeException("Error while registering Nexpose service manager with " + m_client.getHostname(), e);
            }
        }
    }

    private void configurePolicyTemplates() {
    }

    /**
     * The set of names is either what is provided or it's provided from the default names.
     * Compares the NSX server's tag names based on the set of tag names.
     * @see GetSecurityTags
     * @see NSXVulnMgmtTag
     */
    private void configureTags() {
        final Set<String> allowed;
        // Existing map keys restrict the lookup to those names. Otherwise every NSXVulnMgmtTag
        // name is allowed.
        if (m_tagNameIDs != null) {
            allowed = new HashSet<>(m_tagNameIDs.keySet());
        } else {
            allowed = new HashSet<>();
            final NSXVulnMgmtTag[] groups = NSXVulnMgmtTag.values();
            for (final NSXVulnMgmtTag g : groups) {
                allowed.add(g.getTagName());
            }
        }
        // The map is rebuilt from scratch, so allowed names missing on the server end up with no
        // ID. A duplicate name on the server keeps the last ID seen.
        m_tagNameIDs = new HashMap<>();
        for (final SecurityTag tag : new GetSecurityTags().doRequest(m_client)) {
            if (allowed.contains(tag.getName())) {
                m_tagNameIDs.put(tag.getName(), tag.getID());
            }
        }
    }
}
