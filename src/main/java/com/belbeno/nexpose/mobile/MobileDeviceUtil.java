/*
 * Static helpers that name mobile device assets, load the device catalog and build
 * operating-system fingerprints. setPluginDir must run before the first getCatalog call, which
 * reads conf/catalog.json under the plugin directory and caches the result in a static field. A
 * resource bundle named after this class supplies the mobile device IP.
 */
package com.belbeno.nexpose.mobile;

import com.belbeno.mobilisafe.catalog.Catalog;
import com.belbeno.mobilisafe.catalog.Device;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ResourceBundle;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileDeviceUtil
{
    /**
     * Loaded when the class is initialized, so a missing bundle fails class initialization.
     */
    private static ResourceBundle ms_res = ResourceBundle.getBundle(MobileDeviceUtil.class.getName());
    /**
     * Stays null until a load succeeds, so a failed load is tried again on the next call.
     */
    private static Catalog m_catalog = null;

    /** We'll load the catalog from the plugin home directory, so set this location as soon as we know it. */
    private static File ms_catalogFile;

    public static String getMobileDeviceIP()
    {
        return ms_res.getString("mobileDeviceIP");
    }

    /**
     * Only sets the path; a catalog that is already cached is not reloaded.
     */
    public static void setPluginDir(File pluginHomeDir)
    {
        File confDir = new File(pluginHomeDir, "conf");
        ms_catalogFile = new File(confDir, "catalog.json");
    }

    private final static String ACTIVE_SYNC_SOURCE = "ActiveSync";
    private final static Logger LOGGER = LoggerFactory.getLogger(MobileDeviceUtil.class);
    private static final String CATALOG_FILENAME = "catalog.json";

    /**
     * Generate the name for the new AssetName based on the device attributes.
     **/
    public static String generateName(ActiveSyncDeviceInfo deviceInfo, Device d)
    {
        // Without a display name, the device id alone is the name.
        if (deviceInfo.getUserDisplayName() == null) {
            return deviceInfo.getDeviceId()  ;
        }
        String userDisplayName = deviceInfo.getUserDisplayName();
        try {
            LdapName ldapName = new LdapName(deviceInfo.getDn());
            // LdapName indexes RDNs from the rightmost, so size-3 is the third RDN from the left.
            // In CN=dev,CN=ExchangeActiveSyncDevices,CN=Owner,OU=Users,DC=corp that is CN=Owner,
            // whose escaped value is then unescaped.
            if (ldapName.size() >= 3) {
                userDisplayName = (String)ldapName.getRdn(ldapName.size()-3).getValue();
               userDisplayName = (String)Rdn.unescapeValue(userDisplayName);
            }
        } catch (Exception ex) {
            // Any parse failure, including a null DN, keeps the display name taken from
            // deviceInfo.
            LOGGER.warn("Unable to parse DN {} for deviceId {}", deviceInfo.getUserDisplayName(), deviceInfo.getDeviceId());
        }

        String model = deviceInfo.getModel();

        // A catalog match overrides the reported model; if either gives null, the model falls back
        // to "Unknown <type> Device".
        if (d != null) {
            model = d.getDisplayName();
        }
        if (model == null) {
            model = "Unknown " + deviceInfo.getType() + " Device";
        }
        String nicename = userDisplayName + " " + model;
        // Single quotes are removed, so "O'Brien iPhone" becomes "OBrien iPhone".
        return nicename.replace("'", "");
    }

    public static Catalog getCatalog()
    {
        // The first successful load is reused for the life of the class, with no locking.
        if (m_catalog != null) {
            return m_catalog;
        }
        FileInputStream in;
        try {
            in = new FileInputStream(ms_catalogFile);
            m_catalog = Catalog.createDeviceCatalog(in);
            return m_catalog;
        } catch (FileNotFoundException e) {
            LOGGER.error("unable to load mobile catalog", e);
            return null;
        }
    }

    /**
     * Maps the catalog platform type to vendor, product and version family, with the version
     * number taken from the platform itself. BlackBerry phones and tablets share one mapping.
     */
    public static Fingerprint<OperatingSystem> generateOperatingSystemFP(Device d)
    {
        String vendor = "Unknown";
        String produtName = "Unknown";
        String versionString = "Unknown";
        String deviceType = "Mobile Device";
        float confidence = 1.0F;

        switch (d.getPlatform().getType()) {
            case android:
                vendor = "Google";
                produtName = "Android";
                versionString = "Android";
                break;
            case ios:
                vendor = "Apple";
                produtName = "Apple iOS";
                versionString = "iOS";
                break;
            case blackberry:
            case blackberryTablet:
                vendor = "RIM";
                produtName = "Blackberry";
                versionString = "BlackBerry";
                break;
            case windows:
                vendor = "Microsoft";
                produtName = "Windows Phone";
                versionString = "Windows Phone";
                break;
            case windowsRT:
                vendor = "Microsoft";
                produtName = "Windows Phone";
                versionString = "Windows RT";
                break;
            default:
                // Unmatched platforms keep every "Unknown" value and get confidence 0.1 instead of
                // 1.0.
                confidence = .1F;
                break;
        }

        OperatingSystem os = new OperatingSystem(vendor, produtName, versionString, d.getPlatform().getVersion(), "Unknown", deviceType);
        return new Fingerprint<>(confidence, os, ACTIVE_SYNC_SOURCE);
    }
}
