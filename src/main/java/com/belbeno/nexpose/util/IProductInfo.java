package com.belbeno.nexpose.util;

import java.text.DateFormat;

/**
 * Fields shared by console and engine product info. The version commands print them, showing a
 * fallback value for missing ones.
 */
public interface IProductInfo
{
    /**
     * @return The ID for the current version
     */
    String getProductVersionID();

    /**
     * @return The version
     */
    String getProductVersion();

    /**
     * @return The version of the JVM
     */
    String getVMVersion();

    /**
     * @return ID of the most recent partial content update.
     */
    String getDynamicContentUpdateID();
    /**
     * This variant takes a DateFormat. The version commands pass null here.
     */
    String getDynamicContentUpdateID(DateFormat dateFormat);

    /**
     * @return ID of the most recent full content update.
     */
    String getFullContentUpdateID();
    /**
     * This variant takes a DateFormat. The version commands pass null here.
     */
    String getFullContentUpdateID(DateFormat dateFormat);

    /**
     * @return The name of the product.
     */
    String getProductName();

    /**
     * @return The ID of the most recently applied product update.
     */
    String getProductUpdateID();
    /**
     * This variant takes a DateFormat. The version commands pass null here.
     */
    String getProductUpdateID(DateFormat dateFormat);

    /**
     * @return The product ID.
     */
    String getProductID();

    /**
     * @return The revision of the software, if any.
     */
    String getSoftwareRevision();

    /**
     * @return The platform ID.
     */
    String getPlatformID();

    /**
     * The version commands print this under the "Address (FQDN):" label.
     */
    String getNetInfo();

    /**
     * @return The product distinguished name.
     */
    String getDistinguishedName();

    /**
     * @return The product serial number.
     */
    String getProductSerialNumber();
}
