package com.belbeno.nexpose.util;

import com.belbeno.nex.cmd.ConsoleCommand;

/**
 * Handles the display of product versions.
 */
public abstract class VersionCommand extends ConsoleCommand {

    /**
     * Constructs the command with the necessary name, short description, and usage
     * information.
     * @param name Name of the command.
     * @param shortDesc Short description of the command.
     * @param usage Usage information for the command.
     */
    public VersionCommand(String name, String shortDesc, String usage) {
        super(name, shortDesc, usage);
    }

    /**
     * Checks if a String is null or empty and returns a simple word token in its place.
     * The token that is returned is just the string "Unknown".
     * @param str The string to test.
     * @return If the string is null or empty, then "Unknown" is returned; otherwise the string is returned.
     */
    protected static String valueOrUnknown(String str) {
        // Empty strings count as unknown too.
        return str == null || str.isEmpty() ? "Unknown" : str;
    }

    /**
     * Appends to the given StringBuilder all of a product's formatted attributes. The formatting
     * is derived from the column text given.
     *
     * @param prod The product whose information will be appended.
     * @param info The StringBuilder that will hold the output.
     * @param colFmt The leading column text; its length sets the width of the first column.
     */
    protected static void addProductData(IProductInfo prod, StringBuilder info, String colFmt) {
        if (prod == null) {
            throw new IllegalArgumentException("The product information instance cannot be null.");
        }

        if (info == null) {
            throw new IllegalArgumentException("The data output object cannot be null.");
        }

        int maxVerLbl = "Last Auto Content Update ID:".length();
        // Builds three left-aligned columns. The label column is as wide as the longest label, 28
        // characters. A two-character colFmt gives "%-2s %-28s %s\n". colFmt has no null check,
        // unlike prod and info.
        String fmtStr = "%-" + colFmt.length() + "s %-" + maxVerLbl + "s %s\n";
        // With a null format, IDs carry a date in the default yyyy-MM-dd form. For ProductInfo,
        // null means no partial update newer than the full one, and "Unknown" means no partial
        // descriptor at all. Both are shown as the message below.
        String dynamicContentVersion = valueOrUnknown(prod.getDynamicContentUpdateID(null));
        if(dynamicContentVersion.equals("Unknown")) {
            dynamicContentVersion = "No partial content update in use";
        }

        info.append('\n');
        info.append(String.format(fmtStr, colFmt, "Product Name:", valueOrUnknown(prod.getProductName())));
        info.append(String.format(fmtStr, colFmt, "Version:", valueOrUnknown(prod.getProductVersion())));
        info.append(String.format(fmtStr, colFmt, "DN:", valueOrUnknown(prod.getDistinguishedName())));
        info.append(String.format(fmtStr, colFmt, "Platform:", valueOrUnknown(prod.getPlatformID())));
        info.append(String.format(fmtStr, colFmt, "Serial No:", valueOrUnknown(prod.getProductSerialNumber())));
        info.append(String.format(fmtStr, colFmt, "Last Content Update ID:",
                valueOrUnknown(prod.getFullContentUpdateID(null))));
        info.append(String.format(fmtStr, colFmt, "Last Auto Content Update ID:", dynamicContentVersion));
        info.append(String.format(fmtStr, colFmt, "Last Product Update ID:", valueOrUnknown(prod.getProductUpdateID(null))));
        info.append(String.format(fmtStr, colFmt, "Software Revision:", valueOrUnknown(prod.getSoftwareRevision())));
        info.append(String.format(fmtStr, colFmt, "Product ID:", valueOrUnknown(prod.getProductID())));
        info.append(String.format(fmtStr, colFmt, "Version ID:", valueOrUnknown(prod.getProductVersionID())));
        info.append(String.format(fmtStr, colFmt, "VM version:", valueOrUnknown(prod.getVMVersion())));
    }
}
