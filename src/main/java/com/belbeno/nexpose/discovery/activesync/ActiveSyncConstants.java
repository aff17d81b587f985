/*
 * Shared names for ActiveSync device discovery: the device type string, the attribute keys written
 * onto discovered nodes, a search criteria that matches that device type, and a set of attribute
 * columns. The static initializer builds the criteria and the columns once, when the class loads.
 * The two getters return those same instances on every call, not copies, so every caller works on
 * one shared criteria object and one shared column set.
 */
package com.belbeno.nexpose.discovery.activesync;

import com.belbeno.nex.domain.database.querybuilder.discovery.AttributeColumn;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaDataInternal;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ActiveSyncConstants {

    public static final String ACTIVE_SYNC_DEVICE = "ActiveSyncDevice";

    /**
     * Filled only by the static initializer. It holds columns for just four of the eleven
     * attributes: device id, user agent, user display name and last sync time.
     */
    private static final Set<AttributeColumn> ms_dynamicColumns = new HashSet<AttributeColumn>();

    public enum UpdateStatus {
        UP_TO_DATE,
        UPDATE_AVAILABLE,
        UNKNOWN
    }

    /**
     * Each constant carries the key stored on nodes, and toString returns that key rather than the
     * constant name. For example, DEVICE_ID_ATTR.toString() gives "DeviceId". Code that builds
     * node attributes or columns must use toString(), not name().
     */
    public enum ActiveSyncAttribute {
        DEVICE_ID_ATTR("DeviceId"),                         // Unique device identifier
        DEVICE_TYPE_ATTR("DeviceType"),                     // Type of device as reported by ActiveSync
        DEVICE_USER_AGENT_ATTR("DeviceUserAgent"),          // User agent as reported by ActiveSync
        DEVICE_MODEL_ATTR("DeviceModel"),                   // Model of device
        DEVICE_OS("DeviceOs"),                              // Device platform
        DEVICE_USER_DISPLAY_NAME_ATTR("DeviceUserDisplayName"), // User name
        DEVICE_FIRST_SYNCH_DAT("DeviceFirstSyncDate"),      // Date of first sync as reported by ActiveSync
        DEVICE_LAST_SYNC_TIME("DeviceLastSyncTime"),        // Date of last sync as reported by ActiveSync
        DEVICE_OWNER_EMAIL("DeviceOwnerEmail"),
        DEVICE_IDENTIFIED("DeviceIdentified"),
        DEVICE_UPDATE_STATUS("DeviceUpdateStatus");         // Update status of device

        private final String m_name;

        ActiveSyncAttribute(String name) {
            m_name = name;
        }

        @Override
        public String toString() {
            return m_name;
        }
    };

    private static SearchCriteria ms_searchCriteria;

    public static SearchCriteria getActiveSyncDeviceCriteria() {
        return ms_searchCriteria;
    }

    public static Set<AttributeColumn> getAttributeColumns() {
        return ms_dynamicColumns;
    }

    static {
        // The criterion tests DYNAMIC metadata for "ActiveSyncDevice", which is the same string
        // the results integrator stores as each device node's "type" attribute.
        final BuiltInMetaDataInternal type = BuiltInMetaDataInternal.DYNAMIC;
        ms_searchCriteria = new SearchCriteria();
        ms_searchCriteria.addCriterion(CriterionOperator.IS, type, Arrays.asList(ACTIVE_SYNC_DEVICE));

        // Each column passes the attribute key as both its first and third argument and the
        // ActiveSync device type as its second. A new column would follow the same pattern and
        // must be added to the set here to be returned by getAttributeColumns.
        final AttributeColumn deviceIdColumn = new AttributeColumn(ActiveSyncAttribute.DEVICE_ID_ATTR.toString(), ACTIVE_SYNC_DEVICE, ActiveSyncAttribute.DEVICE_ID_ATTR.toString());
        ms_dynamicColumns.add(deviceIdColumn);
        final AttributeColumn userAgentColumn = new AttributeColumn(ActiveSyncAttribute.DEVICE_USER_AGENT_ATTR.toString(), ACTIVE_SYNC_DEVICE, ActiveSyncAttribute.DEVICE_USER_AGENT_ATTR.toString());
        ms_dynamicColumns.add(userAgentColumn);
        final AttributeColumn userDisplayNameColumn = new AttributeColumn(ActiveSyncAttribute.DEVICE_USER_DISPLAY_NAME_ATTR.toString(), ACTIVE_SYNC_DEVICE, ActiveSyncAttribute.DEVICE_USER_DISPLAY_NAME_ATTR.toString());
        ms_dynamicColumns.add(userDisplayNameColumn);
        final AttributeColumn lastSyncTimeColumn = new AttributeColumn(ActiveSyncAttribute.DEVICE_LAST_SYNC_TIME.toString(), ACTIVE_SYNC_DEVICE, ActiveSyncAttribute.DEVICE_LAST_SYNC_TIME.toString());
        ms_dynamicColumns.add(lastSyncTimeColumn);

    }

    public static final String OFFICE365_EXCHANGE_HOSTNAME = "outlook.office365.com";

}
