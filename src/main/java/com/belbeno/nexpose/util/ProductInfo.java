package com.belbeno.nexpose.util;

import com.belbeno.log.LoggerConstants;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdateTableEntry;

import java.io.File;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Provides basic product information across different modules in the console ecosystem.
 * This class MAY be extended by sub-classes to provide additional information.
 * Extensions only need to provide support for information can not be reported or
 * determined within this class.
 */
public abstract class ProductInfo implements IProductInfo
{
    /**
     * Not set by the constructor. setDescriptorRetriever must be called before any update getter
     * or getProductUpdateTableEntries. Otherwise those throw NullPointerException, which the
     * UpdateException handlers do not catch.
     */
    protected DescriptorRetriever m_descrRetriever;
    private final File m_rootDir;
    private final Properties m_sysProps;
    private final ResourceBundle m_srvProps;
    protected VersionInfoUtil m_versionInfoUtil;

    /**
     * Instantiates basic product information.
     */
    public ProductInfo(File rootDir,
                       ResourceBundle srvProps,
                       Properties sysProps,
                       VersionInfoUtil versionInfo)
    {
        // All four arguments are required. Rejecting nulls here means the getters never check
        // these fields.
        if (rootDir == null) {
            throw new IllegalArgumentException("Root Directory cannot be null");
        }
        if (srvProps == null) {
            throw new IllegalArgumentException("Server Properties cannot be null");
        }
        if (sysProps == null) {
            throw new IllegalArgumentException("System Properties cannot be null");
        }
        if (versionInfo == null) {
            throw new IllegalArgumentException("VersionInfoUtil cannot be null");
        }

        m_rootDir = rootDir;
        m_srvProps = srvProps;
        m_sysProps = sysProps;
        m_versionInfoUtil = versionInfo;
    }

    /**
     * {@inheritDoc}
     */
    public String getVMVersion() {
        try {
            // Any failure, including a runtime exception, is logged and reported as null.
            return m_versionInfoUtil.getVMVersion(m_sysProps);
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to get VM Version", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getFullContentUpdateID() {
        String rval = null;

        try {
            final UpdateDescriptor contentVid =
                    m_descrRetriever.getLastContentUpdateDescriptor();
            // A missing descriptor yields "Unknown", not null. Null is returned only when loading
            // the descriptor fails.
            rval = m_versionInfoUtil.getUpdateID(contentVid);
        } catch (UpdateException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load content update descriptor: " + e.getMessage());
        }
        return rval;
    }

    /**
     * {@inheritDoc}
     */
    public String getFullContentUpdateID(DateFormat dformat) {
        String rval = null;

        try {
            final UpdateDescriptor contentVid =
                    m_descrRetriever.getLastContentUpdateDescriptor();
            // The date part uses DEFAULT_TIMESTAMP_FORMAT when dformat is null.
            rval = m_versionInfoUtil.getUpdateID(contentVid, dformat);
        } catch (UpdateException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load content update descriptor: " + e.getMessage());
        }
        return rval;
    }

    /**
     * {@inheritDoc}
     * If there has been a partial update installed since the last full update,
     * return the current state of content based on the partial update.
     */
    public String getDynamicContentUpdateID() {
        String rval = null;
        try {
            // The table is reloaded first so that a partial update installed since the last read
            // is compared, not a stale entry.
            m_descrRetriever.reloadUpdateTable();
            final UpdateDescriptor contentVid =
                    m_descrRetriever.getLastContentUpdateDescriptor();
            final UpdateDescriptor autoContentVid =
                    m_descrRetriever.getLastDynamicContentUpdateDescriptor();
            // If either descriptor is missing, a missing partial descriptor yields "Unknown" and a
            // missing full one yields the partial ID. If both exist, the partial ID is used only
            // when its timestamp is strictly later; otherwise rval stays null.
            if (null == contentVid || null == autoContentVid) {
                rval = m_versionInfoUtil.getUpdateID(autoContentVid);
            } else if (autoContentVid.getTimestamp() > contentVid.getTimestamp()) {
                rval = m_versionInfoUtil.getUpdateID(autoContentVid);
            }
        } catch (UpdateException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load auto content update descriptor: " + e.getMessage());
        }
        return rval;
    }

    /**
     * {@inheritDoc}
     * If there has been a partial update installed since the last full update,
     * return the current state of content based on the partial update.
     */
    public String getDynamicContentUpdateID(DateFormat dformat) {
        String rval = null;
        try {
            // Same rules as the overload above, but the ID also carries the timestamp formatted
            // with dformat or the default format.
            m_descrRetriever.reloadUpdateTable();
            final UpdateDescriptor contentVid =
                    m_descrRetriever.getLastContentUpdateDescriptor();
            final UpdateDescriptor autoContentVid =
                    m_descrRetriever.getLastDynamicContentUpdateDescriptor();
            if (null == contentVid || null == autoContentVid) {
                rval = m_versionInfoUtil.getUpdateID(autoContentVid, dformat);
            } else if (autoContentVid.getTimestamp() > contentVid.getTimestamp()) {
                rval = m_versionInfoUtil.getUpdateID(autoContentVid, dformat);
            }
        } catch (UpdateException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load auto content update descriptor: " + e.getMessage());
        }
        return rval;
    }

    /**
     * {@inheritDoc}
     */
    public String getProductUpdateID() {
        String rval = null;

        try {
            final UpdateDescriptor productsid =
                    m_descrRetriever.getLastProductUpdateDescriptor();
            // As with content, a missing descriptor yields "Unknown" and a load failure yields
            // null.
            rval = m_versionInfoUtil.getUpdateID(productsid);
        } catch (UpdateException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load product update descriptor: " + e.getMessage());
        }
        return rval;
    }

    /**
     * {@inheritDoc}
     */
    public String getProductUpdateID(DateFormat dformat) {
        String rval = null;

        try {
            final UpdateDescriptor productsid =
                    m_descrRetriever.getLastProductUpdateDescriptor();
            rval = m_versionInfoUtil.getUpdateID(productsid, dformat);
        } catch (UpdateException e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load product update descriptor: " + e.getMessage());
        }
        return rval;
    }


    /**
     * {@inheritDoc}
     */
    public String getProductID() {
        try {
            // Any failure to resolve the ID is logged at info level and reported as null.
            return String.valueOf(getProductID(m_sysProps, m_srvProps, m_rootDir));
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.info("Unable to get product ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getSoftwareRevision() {
        try {
            // The version file is looked up under the parent of the root directory. If the root
            // has no parent, the null is rejected with IllegalArgumentException and this returns
            // null.
            return m_versionInfoUtil.getSoftwareRevision(m_rootDir.getParentFile());
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                    "Unable to load software revision: " + e.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getPlatformID() {
        try {
            return m_versionInfoUtil.getPlatformID();
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load platform ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getProductName() {
        try {
            // Uses the same parent-directory lookup as getSoftwareRevision.
            return m_versionInfoUtil.getProductName(m_rootDir.getParentFile());
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load product name", e);
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getProductVersionID() {
        try {
            // ResourceBundle.getString throws MissingResourceException for an absent key; that
            // ends here as a null return.
            return m_srvProps.getString("VersionID");
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load product version ID: " + e.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getProductVersion() {
        try {
            return m_srvProps.getString("VersionTag");
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to load product version: " + e.getMessage());
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getNetInfo() {
        try {
            // Unlike the other getters, a failure here returns an empty string, not null.
            return getNetInfo(InetAddress.getLocalHost());
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Unable to obtain net information", e);
        }
        return "";
    }

    /**
     * Sets the descriptor retriever instance for use by extension implementations.
     * This method should be called prior to any update getters.
     * @param descrRetriever DescriptorRetriever instance.
     */
    public void setDescriptorRetriever(DescriptorRetriever descrRetriever) {
        m_descrRetriever = descrRetriever;
    }

    /**
     * Refreshes the descriptor retriever instance by reloading its update table.
     */
    public void refreshDescriptorRetriever() {
        // Unlike the update getters, this accepts an unset retriever and only logs.
        if (m_descrRetriever != null) {
            try {
                m_descrRetriever.reloadUpdateTable();
            } catch (UpdateException e) {
                LoggerConstants.DEFAULT_LOGGER.error("Failed to reload update table.", e);
            }
        } else {
            LoggerConstants.DEFAULT_LOGGER.debug("Cannot refresh descriptor retriever because it is null.");
        }
    }

    /**
     * Gets the product update entries from the descriptor retriever.
     * @return a set of product update entries in the update table.
     */
    public Set<UpdateTableEntry> getProductUpdateTableEntries() {
        // Requires setDescriptorRetriever first; there is no null check here.
        return m_descrRetriever.getProductUpdateEntries();
    }

    /**
     * Retrieves a string identifying network information.
     * @param sourceHost InetAddress instance on which the information is to be obtained.
     * @return A formatted string representing the network address and host name, as "address (hostname)".
     */
    protected String getNetInfo(InetAddress sourceHost) {
        final String address = sourceHost.getHostAddress();
        // May perform a reverse lookup of the address, so this call can block.
        final String hostname = sourceHost.getCanonicalHostName();

        return address + " (" + hostname + ")";
    }

    /**
     * Gets the Product ID of the current installation.
     * @param sysProps Properties of the system.
     * @param srvProps Properties of the server.
     * @param srvRoot Root directory of the server engine.
     * @return The Product ID.
     */
    protected long getProductID(Properties sysProps,
                                ResourceBundle srvProps,
                                File srvRoot) {
        // Subclasses may override this to resolve the ID another way. The public getProductID
        // passes the stored properties and root directory.
        return ProductID.getProductID(sysProps, srvProps, srvRoot, UpdateType.PRODUCT);
    }
}
