/*
 * Finds update descriptors in an update table that is read from a file. getUpdateTable loads the
 * table on first use and caches it in m_updateTable, and reloadUpdateTable replaces it. Public
 * lookups pick an iterator (processed, unprocessed or all updates) and a product ID resolved
 * through ProductID from the stored properties and root directory. A private scan then keeps the
 * matching entry with the latest timestamp. getProductUpdateEntries and getTimestampForUpdateID
 * read m_updateTable directly, so an earlier loading call must have run first.
 */
package com.belbeno.nexpose.util;

import com.google.common.collect.Sets;
import com.belbeno.log.LoggerConstants;
import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdateTable;
import com.belbeno.updater.UpdateTableEntry;

import java.io.File;
import java.io.InvalidClassException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

public class DescriptorRetriever
{
    /**
     * These first three fields are passed unchanged to ProductID.getProductID each time a product
     * ID is resolved.
     */
    private final File m_rootDir;
    private final Properties m_sysProps;
    private final ResourceBundle m_srvProps;
    private final File m_updateTableFile;
    /**
     * Null until the first getUpdateTable or reloadUpdateTable call.
     */
    private UpdateTable m_updateTable;

    public DescriptorRetriever(ResourceBundle srvProps, File rootDir, Properties sysProps, File updateTableFile)
    {
        m_srvProps = srvProps;
        m_rootDir = rootDir;
        m_sysProps = sysProps;
        m_updateTableFile = updateTableFile;
    }

    public long getLastUpdateID() throws UpdateException
    {
        UpdateDescriptor desc = getLastUpdateDescriptor();

        // Returns -1 when no processed entry exists.
        return (desc == null) ? -1 : desc.getID();
    }

    public UpdateDescriptor getLastUpdateDescriptor() throws UpdateException
    {
        // A product ID of 0 matches every entry, so this returns the latest processed update of
        // any product.
        return getLastUpdateDescriptor(0, getUpdateTable().processedUpdates(), false);
    }

    public UpdateDescriptor getLastContentUpdateDescriptor() throws UpdateException
    {
        return getLastUpdateDescriptor(UpdateType.CONTENT, false);
    }

    public UpdateDescriptor getLastDynamicContentUpdateDescriptor() throws UpdateException
    {
        // With CONTENT and the dynamic flag, the scan covers all updates rather than only
        // processed ones.
        return getLastUpdateDescriptor(UpdateType.CONTENT, true);
    }

    public UpdateDescriptor getLastProductUpdateDescriptor() throws UpdateException
    {
        return getLastUpdateDescriptor(UpdateType.PRODUCT, false);
    }

    public UpdateDescriptor getLastUnappliedUpdateDescriptor(UpdateType type) throws UpdateException
    {
        return getLastUpdateDescriptor(
                getProductID(type),
                getUpdateTable().unprocessedUpdates(),
                false
        );
    }

    public Set<UpdateTableEntry> getProductUpdateEntries()
    {
        Set<UpdateTableEntry> productUpdateEntries = Sets.newHashSet();
        Iterator<UpdateTableEntry> allUpdateEntries = m_updateTable.updates();
        UpdateTableEntry currentEntry;

        // The PRODUCT ID is recomputed through ProductID on every iteration.
        while (allUpdateEntries.hasNext() == true)
        {
            currentEntry = allUpdateEntries.next();

            if (currentEntry.getDescriptor().getProductID() == getProductID(UpdateType.PRODUCT))
            {
                productUpdateEntries.add(currentEntry);
            }
        }

        return productUpdateEntries;
    }

    public long getTimestampForUpdateID(long updateID)
    {
        UpdateTableEntry updateTableEntry = m_updateTable.getUpdateEntry(updateID);

        if (updateTableEntry != null)
        {
            return updateTableEntry.getDescriptor().getTimestamp();
        } else
        {
            // Returns 0 when the ID is not in the table.
            return 0;
        }
    }

    public void reloadUpdateTable() throws UpdateException
    {
        m_updateTable = loadUpdateTableFromFile();
    }

    private UpdateDescriptor getLastUpdateDescriptor(UpdateType updateType, boolean checkDynamicUpdates)
            throws UpdateException
    {
        UpdateTable updateTable = getUpdateTable();
        Iterator<UpdateTableEntry> iter =
                updateType.equals(UpdateType.CONTENT) && checkDynamicUpdates ?
                        updateTable.updates() : updateTable.processedUpdates();
        return getLastUpdateDescriptor(getProductID(updateType), iter, checkDynamicUpdates);
    }

    /**
     * An entry qualifies if productID is 0, if it matches exactly, or, when searching for the
     * PRODUCT ID, if its product is neither the CONTENT nor the JRE product. Because the
     * comparison is >=, a later entry with an equal timestamp wins. Returns null when nothing
     * qualifies or iter is null.
     */
    private UpdateDescriptor getLastUpdateDescriptor(long productID,
                                                     Iterator<UpdateTableEntry> iter, boolean checkDynamic)
    {
        UpdateDescriptor lastUpdate = null;
        long timestamp = Long.MIN_VALUE;
        boolean productFound = false;
        boolean checkDynamicFound = false;
        //Content and JRE product IDs, which are skipped when looking up product updates.
        HashSet<Long> productIDs = new HashSet<>();
        // Unboxes to a numeric comparison, so this is true only when the requested ID equals the
        // PRODUCT ID.
        productFound = (Long.valueOf(getProductID(UpdateType.PRODUCT)) == productID);
        if (productFound)
        {
            productIDs.add(ProductID.getProductID(m_sysProps, m_srvProps, m_rootDir, UpdateType.CONTENT));
            productIDs.add(ProductID.getProductID(m_sysProps, m_srvProps, m_rootDir, UpdateType.JRE));
        }

        if (iter != null)
        {
            while (iter.hasNext())
            {
                UpdateTableEntry entry = iter.next();
                UpdateDescriptor tempUpdateDescriptor = entry.getDescriptor();

                if (productID == 0 || tempUpdateDescriptor.getProductID() == productID ||
                        (productFound && !productIDs.contains(tempUpdateDescriptor.getProductID())))
                {
                    if (tempUpdateDescriptor.getTimestamp() >= timestamp)
                    {
                        // For ID 300, checkDynamicFound reflects the latest entry that passed the
                        // timestamp test. An unapplied auto-applied entry sets it, an applied
                        // entry clears it, and any other entry leaves it unchanged. For example,
                        // with t=1 applied and t=2 unapplied auto-applied, a full search returns
                        // t=1 and a dynamic search returns t=2. timestamp advances only when an
                        // entry is chosen.
                        if (productID == 300L)
                        {
                            if (!entry.isApplied() && tempUpdateDescriptor.isAutoApplied())
                                checkDynamicFound = true;
                            else if (entry.isApplied())
                                checkDynamicFound = false;
                            if ((checkDynamic && checkDynamicFound) || (!checkDynamic && !checkDynamicFound))
                            {
                                //We only want to find the latest dynamic upgrade or latest full upgrade
                                lastUpdate = tempUpdateDescriptor;
                                timestamp = tempUpdateDescriptor.getTimestamp();
                            }
                        } else
                        {
                            lastUpdate = tempUpdateDescriptor;
                            timestamp = tempUpdateDescriptor.getTimestamp();
                        }
                    }
                }
            }
        }

        return lastUpdate;
    }

    private long getProductID(UpdateType updateType)
    {
        return ProductID.getProductID(m_sysProps, m_srvProps, m_rootDir, updateType);
    }

    private UpdateTable getUpdateTable() throws UpdateException
    {
        // Lazy load: the file is read once, and later calls reuse the cached table.
        if (m_updateTable == null)
        {
            m_updateTable = loadUpdateTableFromFile();
        }

        return m_updateTable;
    }

    private UpdateTable loadUpdateTableFromFile() throws UpdateException
    {
        try
        {
            return UpdateTable.getUpdateTable(m_updateTableFile);
        } catch (InvalidClassException invalidCfgEx)
        {
            String errMsg = "Cannot Retrieve Descriptor - " +
                    "Unable to deserialize update table.";
            LoggerConstants.DEFAULT_LOGGER.info(errMsg);
            throw new UpdateException(errMsg);
        }
    }
}
