/*
 * Turns the devices reported by an ActiveSync collector into discovered asset nodes. integrate
 * chooses an LDAP or a PowerShell collector from the scan's discovery config type and fetches a
 * preview of devices with duplicates filtered out. For each device it builds a Node with
 * ActiveSync attributes, a name, a unique id, a fixed IP address, the scan timestamps and a
 * status, and it enriches the model and OS from the device catalog when one is available. Each
 * node is then stored through the inherited node repository. The results array is never read, and
 * the caller owns the transaction: ActiveSyncTask brackets each call with xact_start and then
 * commit or rollback.
 */
package com.belbeno.nexpose.discovery.activesync;

import com.belbeno.mobilisafe.catalog.Catalog;
import com.belbeno.mobilisafe.catalog.Device;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.node.NodeStatus;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.DiscoveryIntegrator;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants.ActiveSyncAttribute;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.mobile.AbstractActiveSyncCollector;
import com.belbeno.nexpose.mobile.ActiveSyncCollectorException;
import com.belbeno.nexpose.mobile.ActiveSyncDeviceInfo;
import com.belbeno.nexpose.mobile.LdapActiveSyncCollector;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;
import com.belbeno.nexpose.mobile.PowershellActiveSyncCollector;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.node.repo.NodeRepositoryException;
import com.belbeno.nexpose.scan.DiscoveryScan;
import com.belbeno.nexpose.scan.ScanStatus;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActiveSyncResultsIntegrator extends DiscoveryIntegrator {

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveSyncResultsIntegrator.class);

    public ActiveSyncResultsIntegrator(DataStoreManager dsm) throws DiscoveryIntegratorException {
        super(dsm, true);
    }

    /**
     * A null scan throws IllegalArgumentException. An unsupported config type throws
     * DiscoveryIntegratorException before any device is fetched. If creating one node fails, the
     * remaining devices are skipped, while nodes already created stay in the caller's transaction.
     */
    @Override
    public void integrate(Object[] results, DiscoveryScan activeSyncScan) throws DiscoveryIntegratorException {
        AbstractActiveSyncCollector activeSyncCollector;

        if (activeSyncScan == null) {
            throw new IllegalArgumentException("Scan Id cannot be null.");
        }

        DiscoveryConfig activeSyncConfig = activeSyncScan.getDiscoveryConfig();

        // ACTIVESYNC uses the LDAP collector with the config's credentials, protocol and address.
        // ACTIVESYNC_POWERSHELL and ACTIVESYNC_OFFICE365 share the PowerShell collector, which
        // also takes the Exchange hostname and Exchange credentials.
        switch (activeSyncConfig.getType()) {
            case ACTIVESYNC:
                activeSyncCollector = new LdapActiveSyncCollector(null,
                                                                  activeSyncConfig.getCredentials(),
                                                                  activeSyncConfig.getProtocol().toString(),
                                                                  activeSyncConfig.getAddress());
                break;
            case ACTIVESYNC_POWERSHELL:
            case ACTIVESYNC_OFFICE365:
                activeSyncCollector = new PowershellActiveSyncCollector(null,
                                                                        activeSyncConfig.getCredentials(),
                                                                        activeSyncConfig.getProtocol().toString(),
                                                                        activeSyncConfig.getAddress(),
                                                                        activeSyncConfig.getExchangeHostname(),
                                                                        activeSyncConfig.getExchangeCredentials());
                break;
            default:
                throw new DiscoveryIntegratorException("Unsupported Active Sync config: " + activeSyncConfig.getType());
        }

        // When no catalog is returned, the lookup below is skipped. The node then keeps the OS the
        // device reported and gets no model attribute.
        Catalog mobilisafeCatalog = MobileDeviceUtil.getCatalog();
        // One timestamp is taken for the whole run, so every node from this call gets the same
        // value as both its scan start and scan end.
        final Date scanDate = new Date(System.currentTimeMillis());
        try {
            for (ActiveSyncDeviceInfo activeSyncDeviceInfo : activeSyncCollector.filterDuplicateDevices(activeSyncCollector.discoveryPreview())) {
                final Node node = new Node();
                node.addAttribute(Node.NodeKind.NODE_KIND.toString(), Node.NodeKind.NODE_KIND_FULL.toString());
                node.addAttribute(ActiveSyncAttribute.DEVICE_ID_ATTR.toString(), activeSyncDeviceInfo.getDeviceId());
                // User agent and last sync time are added only when present, while the display
                // name is added without a check.
                if (activeSyncDeviceInfo.getUserAgent() != null) {
                    node.addAttribute(ActiveSyncAttribute.DEVICE_USER_AGENT_ATTR.toString(), activeSyncDeviceInfo.getUserAgent());
                }
                if (activeSyncDeviceInfo.getLastSyncTime() != null) {
                    // Stored as epoch milliseconds in decimal text. For example, a Date one second
                    // after the epoch is stored as "1000".
                    node.addAttribute(ActiveSyncAttribute.DEVICE_LAST_SYNC_TIME.toString(),  Long.toString(activeSyncDeviceInfo.getLastSyncTime().getTime()));
                }
                node.addAttribute(ActiveSyncAttribute.DEVICE_USER_DISPLAY_NAME_ATTR.toString(), activeSyncDeviceInfo.getUserDisplayName());
                String os = activeSyncDeviceInfo.getOs();
                Device device = null;
                // Any exception from the catalog lookup, or from reading the platform or model, is
                // logged with the device's DN and swallowed, and the node is still created. In
                // that case os keeps the reported value unless the platform name had already been
                // read.
                try {
                    if (mobilisafeCatalog != null) {
                        device = mobilisafeCatalog.getMostSpecificDeviceFromExchangeData(activeSyncDeviceInfo.getUserAgent(),
                                activeSyncDeviceInfo.getType(), activeSyncDeviceInfo.getModel(), activeSyncDeviceInfo.getOs());
                        if (device != null) {
                            // The catalog's platform display name takes priority over the OS
                            // string that ActiveSync reported.
                            os = device.getPlatform().getDisplayName();
                            if (device.getModel() != null) {
                                node.addAttribute(ActiveSyncAttribute.DEVICE_MODEL_ATTR.toString(), device.getModel());
                            }
                        }
                    }
                }
                catch (Exception e) {
                    LOGGER.error("mobilisafe catalog failure for device: {}", activeSyncDeviceInfo.getDn(), e);
                }

                // device may be null here, either because there was no catalog, there was no
                // match, or the lookup failed.
                node.setName(MobileDeviceUtil.generateName(activeSyncDeviceInfo, device));
                // The unique ID is the config's unique ID plus the device id, or null when the
                // device id is missing; see buildUniqueID.
                node.setUniqueID(buildUniqueID(activeSyncConfig.getUniqueID(), activeSyncDeviceInfo.getDeviceId()), "Discovery");
                // Every node receives the same IPAddress.MIN_IP4_ADDR; no address reported by the
                // device is used.
                node.addIPAddress(IPAddress.MIN_IP4_ADDR);
                node.addAttribute("type", ActiveSyncConstants.ACTIVE_SYNC_DEVICE);
                if (os != null) {
                    node.addAttribute("operatingSystem", os);
                }
                node.setScanStart(scanDate);
                node.setScanEnd(scanDate);
                node.setStatus(NodeStatus.NODE_DISCOVERED.getCode());
                node.setScanStatus(ScanStatus.STATUS_SUCCESS.getCharStatus());
                node.setScanID(activeSyncScan.getScanID());
                // The parent is the config's unique ID, which is also the prefix of this node's
                // unique ID.
                node.addDiscoveredParent(activeSyncConfig.getUniqueID());

                final NodeID nodeID;
                try {
                    // A repository failure is wrapped and ends the loop; devices not yet reached
                    // are not stored.
                    nodeID = m_nodeRepo.createNode(node);
                } catch (NodeRepositoryException e) {
                    throw new DiscoveryIntegratorException(e);
                }
                node.setID(nodeID);
            }
        } catch (ActiveSyncCollectorException e) {
            throw new DiscoveryIntegratorException(e);
        }

    }

    /**
     * Joins with a colon: "cfg1" and "ABC" give "cfg1:ABC". A null or empty device id gives null,
     * whatever configUid is.
     */
    private String buildUniqueID(String configUid, String deviceId) {
        return (deviceId != null && !deviceId.isEmpty()) ? (configUid + ":" + deviceId) : null;
    }
}
