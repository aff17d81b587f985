package com.belbeno.nexpose.product.info;

import com.belbeno.updater.UpdateDescriptor;
import com.belbeno.updater.UpdateException;
import com.belbeno.updater.UpdateTableEntry;

import java.text.DateFormat;
import java.util.Set;

/**
 * Abstract interface to retrieve product information, mostly about installed
 * update information.
 */
public interface IProductInfoProvider {

  /**
   * Gets the most recent update descriptor
   *
   * @return the latest update applied to the system
   */
  public UpdateDescriptor getLastUpdateDescriptor() throws UpdateException;

  /**
   * Queries the system to determine whether there are updates that have not
   * yet been applied.
   *
   * @return
   * True if there are unapplied updates
   * False otherwise.
   */
  public boolean hasUnappliedUpdates();

  /**
   * Content-update counterpart of hasUnappliedUpdates(). What counts as old is left to the
   * implementation.
   */
  public boolean hasOldContentUpdates();

  /**
   * Returns the ID of the most recently applied product update.
   */
  public String getLastProductUpdateID();

  /**
   * Returns the ID of the most recently applied product update.
   * @param fmt The DateFormat to use to specify the date.
   */
  public String getLastProductUpdateID(DateFormat fmt);

  /**
   * Returns the date of the most recently applied product update.
   *
   * @param fmt The DateFormat to use to specify the date.
   */
  public String getLastProductUpdateDate(DateFormat fmt);

  /**
   * Content counterpart of getLastProductUpdateID(). Each ID getter from here down has a
   * DateFormat overload, and fmt is used the same way as in the product getters above.
   */
  public String getLastContentUpdateID();

  public String getLastContentUpdateID(DateFormat fmt);

  public String getLastDynamicContentUpdateID();

  public String getLastDynamicContentUpdateID(DateFormat fmt);

  /**
   * Reports on updates that are not yet applied, unlike the other ID getters, which report applied
   * updates.
   */
  public String getLastUnappliedProductUpdateID();

  public String getLastUnappliedProductUpdateID(DateFormat fmt);

  /**
   * Retrieves a version string.
   *
   * @return the installed version of this product.
   */
  public String getVersionString();

  /**
   * Returns the ID of the last update that was installed.
   */
  public long getLastUpdateID() throws UpdateException;

  /**
   * Returns all of the product update information.  That is, everything related to updates that are user visible
   */
  public Set<UpdateTableEntry> getProductUpdateTableEntries();

  /**
   * Method for obtaining the timestamp for a given Update ID.
   * @param updateID Update hash ID/number for which you want to obtain the timestamp.
   * @return Returns a long representing the timestamp of the update.
   */
  public long getTimestampForUpdateID(long updateID);
  
  /**
   * Get release notes url
   */
  public String getReleaseNotesURL();
  
  /**
   * Unlike the getters above, this takes no DateFormat and reports a setting rather than an
   * installed update.
   */
  public boolean automaticProductUpdatesEnabled();
  public String getHelpURL(String productTitle, String docs);
}
