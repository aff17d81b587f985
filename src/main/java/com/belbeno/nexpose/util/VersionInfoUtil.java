package com.belbeno.nexpose.util;

import com.belbeno.os.OSException;
import com.belbeno.os.OSUtils;
import com.belbeno.os.win32.OSProvider;
import com.belbeno.updater.UpdateDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * A utility for retrieving version information for the console, engines and
 * scan engines.
 */
public class VersionInfoUtil {
    /**
     * Stores sets of version IDs pertinent to engine version reporting.
     */
    public enum VersionConstants {
        /**
         * These strings are the map keys read by buildEngineProductInfo; whoever fills the map
         * must use the same keys.
         */
        PLATFORM_ID("platform.id"),
        VERSION("product.version"),
        VERSION_ID("product.version.id"),
        PRODUCT_ID("product.id"),
        SERIAL_NUMBER("serial.number"),
        PRODUCT_UPDATE_ID("product.update.id"),
        SOFTWARED_REVISION("software.revision.id"),
        CONTENT_UPDATE_ID("content.update.id"),
        DYNAMIC_CONTENT_UPDATE_ID("auto.content.update.id"),
        APP_NAME("app.name"),
        NET_ADDRESS("net.address"),
        APP_DN("app.dn"),
        VM_VERSION("vm.version"),
        ONLINE_STATUS("online.status"),
        PRODUCT_NAME("product.name"),
        ENGINE_TYPE("engine.type");

        private final String m_keyID;

        private VersionConstants(String keyID) {
            m_keyID = keyID;
        }

        /**
         * Retrieves the key ID for this type.
         *
         * @return The key.
         */
        public String getKeyID() {
            return m_keyID;
        }
    }

    /**
     * Used whenever a null DateFormat reaches getDate. It gives the date only, with no time of
     * day.
     */
    public static final SimpleDateFormat DEFAULT_TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * A relative path, resolved under <root>/shared with the platform separator.
     */
    private static final String ms_versionFile = "conf" + File.separator + "versionInfo";

    /**
     * Gets the product name of the current installation of the product.
     *
     * @param rootDir The installation root directory for the product.
     * @return The product name.
     */
    public String getProductName(File rootDir) throws IOException {
        if (rootDir == null) {
            throw new IllegalArgumentException("The root directory cannot be null.");
        } else if (!rootDir.isDirectory()) {
            throw new IllegalArgumentException("The file passed in is not a directory.");
        }

        String rval = "";

        // Reads <rootDir>/shared/conf/versionInfo. A missing file throws FileNotFoundException to
        // the caller.
        File vFile = new File(new File(rootDir, "shared"), ms_versionFile);
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(vFile);
            Properties props = new Properties();
            props.load(fis);
            // Null when the key is absent, despite the empty-string start.
            rval = props.getProperty("PRODUCT_NAME");
        } finally {
            // Close errors are ignored so they neither replace the result nor hide an earlier
            // exception.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return rval;
    }

    /**
     * Gets the platform ID of the current installation.
     *
     * @return The platform ID.
     */
    public String getPlatformID() {
        String rval = "";
        try {
            // If the OS provider cannot be determined, the method returns "Unknown" with no
            // bit-width suffix.
            if (OSUtils.getOSProvider() instanceof OSProvider) {
                rval = "Windows";
            } else if (OSUtils.getOSProvider() instanceof com.belbeno.os.macosx.OSProvider) {
                rval = "Darwin";
            } else {
                rval = "Linux";
            }
        } catch (OSException e) {
            // Try and keep moving cause it's only a problem if they use this method.
            return "Unknown";
        }
        // The suffix is the JVM data model, e.g. "Windows64" or "Linux32". Any OS that is neither
        // Windows nor macOS is reported as Linux. If the property is absent, the suffix is the
        // text "null".
        return rval + System.getProperty("sun.arch.data.model");
    }

    /**
     * Gets the software revision of the current installation.
     *
     * @param rootDir The installation root directory for the product.
     * @return The software revision.
     */
    public String getSoftwareRevision(File rootDir) throws IOException {
        if (rootDir == null) {
            throw new IllegalArgumentException("The root directory cannot be null.");
        } else if (!rootDir.isDirectory()) {
            throw new IllegalArgumentException("The file passed in is not a directory.");
        }

        String rval = "";

        File vFile = new File(new File(rootDir, "shared"), ms_versionFile);
        FileInputStream fis = null;

        try {
            fis = new FileInputStream(vFile);
            Properties props = new Properties();
            props.load(fis);
            rval = props.getProperty("CHANGESET_ID");
            // Joins two keys: CHANGESET_ID abc and BUILD_NUMBER 42 give "abc_42". An absent key
            // appears as "null".
            rval += "_" + props.getProperty("BUILD_NUMBER");
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    // ignore
                }
            }
        }
        return rval;
    }

    /**
     * Builds an IEngineProductInfo instance from a map of string stored with keys from the VersionConstants enumerator.
     *
     * @param productInfo An immutable string map of version information.
     * @return An IEngineProductInfo instance that is immutable.
     */
    public IEngineProductInfo buildEngineProductInfo(final Map<String, String> productInfo) {
        if (productInfo == null) {
            throw new IllegalArgumentException("The product information map is null");
        }

        // The view reads the map on every call, so later changes to the map show through. An
        // absent key returns null.
        return new IEngineProductInfo() {

            public String getDynamicContentUpdateID() {
                return productInfo.get(VersionConstants.DYNAMIC_CONTENT_UPDATE_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getDynamicContentUpdateID(DateFormat dformat) {
                // The format is ignored here and in the other DateFormat overloads of this view;
                // the stored string is returned as is.
                return productInfo.get(VersionConstants.DYNAMIC_CONTENT_UPDATE_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getFullContentUpdateID() {
                return productInfo.get(VersionConstants.CONTENT_UPDATE_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getFullContentUpdateID(DateFormat dformat) {
                return productInfo.get(VersionConstants.CONTENT_UPDATE_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductName() {
                return productInfo.get(VersionConstants.PRODUCT_NAME.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getDefinedName() {
                return productInfo.get(VersionConstants.APP_NAME.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getDistinguishedName() {
                return productInfo.get(VersionConstants.APP_DN.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getNetInfo() {
                return productInfo.get(VersionConstants.NET_ADDRESS.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getPlatformID() {
                return productInfo.get(VersionConstants.PLATFORM_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductID() {
                return productInfo.get(VersionConstants.PRODUCT_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductSerialNumber() {
                return productInfo.get(VersionConstants.SERIAL_NUMBER.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductUpdateID() {
                return productInfo.get(VersionConstants.PRODUCT_UPDATE_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductUpdateID(DateFormat dformat) {
                return productInfo.get(VersionConstants.PRODUCT_UPDATE_ID.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getStatus() {
                return productInfo.get(VersionConstants.ONLINE_STATUS.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getSoftwareRevision() {
                return productInfo.get(VersionConstants.SOFTWARED_REVISION.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getVMVersion() {
                return productInfo.get(VersionConstants.VM_VERSION.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductVersion() {
                return productInfo.get(VersionConstants.VERSION.getKeyID());
            }

            /**
             * {@inheritDoc}
             */
            public String getProductVersionID() {
                return productInfo.get(VersionConstants.VERSION_ID.getKeyID());
            }

            public String getEngineType() {
                return productInfo.get(VersionConstants.ENGINE_TYPE.getKeyID());
            }
        };
    }

    /**
     * Retrieves the updated version information from the descriptor, and the timestamp will be formatted with the given
     * SimpleDateFormat.
     *
     * @param ud The descriptor for the update.
     * @param dformat The SimpleDateFormat to use to format the returned timestamp.
     * @return The version information provided using the requested SimpleDateFormat.
     */
    public String getUpdateID(UpdateDescriptor ud, DateFormat dformat) {
        if (ud == null) {
            return "Unknown";
        }

        // The timestamp is taken as milliseconds since the epoch.
        Date d = new Date(ud.getTimestamp());

        // The result has the form "ID (date)". A null descriptor gives "Unknown" rather than null.
        return ud.getID() + " (" + getDate(dformat, d) + ")";
    }


    /**
     * Retrieves the update ID from the descriptor, without a timestamp.
     *
     * @param ud The descriptor for the update.
     * @return The update ID, or "Unknown" if the descriptor is null.
     */
    public String getUpdateID(UpdateDescriptor ud) {
        if (ud == null) {
            return "Unknown";
        }
        // Gives the bare ID with no date, unlike the DateFormat overload.
        return "" + ud.getID();
    }

    /**
     * Retrieves the update date from the descriptor, and the timestamp will be formatted with the given
     * SimpleDateFormat.
     *
     * @param ud The descriptor for the update.
     * @param dformat The SimpleDateFormat to use to format the returned timestamp.
     * @return The timestamp information provided using the requested SimpleDateFormat.
     */
    public String getUpdateDate(UpdateDescriptor ud, DateFormat dformat) {
        if (ud == null) {
            return "Unknown";
        }

        return getDate(dformat, new Date(ud.getTimestamp()));
    }

    /**
     * Formats the given date using the requested date format.
     *
     * @param dformat The format to use for the date.
     * @param d The date whose string representation is desired.
     * @return The given string, formatted as requested.
     */
    private String getDate(DateFormat dformat, Date d) {
        if (dformat == null) {
            dformat = DEFAULT_TIMESTAMP_FORMAT;
        }

        return dformat.format(d);
    }

    /**
     * Gets a string that depicts the VM in use by the current running instance of the
     * product. The output of this method will portray, in order:
     * <ul>
     * <li>VM name</li>
     * <li>VM version string</li>
     * <li>OS name</li>
     * <li>architecture</li>
     * </ul>
     *
     * @param properties The system properties to use for determining the VM version.
     * @return The VM information string.
     */
    public String getVMVersion(Properties properties) {
        StringBuilder sb = new StringBuilder();
        // The result has the form "vm.name vm.version (os.name os.arch)". Absent properties appear
        // as "null", and a null properties argument throws NullPointerException.
        sb.append(properties.getProperty("java.vm.name"));
        sb.append(' ');
        sb.append(properties.getProperty("java.vm.version"));
        sb.append(" (");
        sb.append(properties.getProperty("os.name"));
        sb.append(' ');
        sb.append(properties.getProperty("os.arch"));
        sb.append(")");

        return sb.toString();
    }
}
