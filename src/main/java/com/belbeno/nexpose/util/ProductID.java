package com.belbeno.nexpose.util;

import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Product IDs carry the version in the low 44 bits, the 64-bit flag in bit 44 and the platform tag
 * in the upper 16 bits. The version must stay below 2^44 (17,592,186,044,416) or it mixes with the
 * tags.
 */
public class ProductID
{
    public static final String   DEFAULT_SOURCE = "ProductLocator";

    /**
     * Obtains the available product IDs.
     * 
     * @param system The system properties; not <code>null</code>.
     * @param product The product properties; not <code>null</code>.
     * @param rootDirectory The product root directory; not <code>null</code>.
     * @param source The name of the source for all log messages.
     * @return An array of all the available IDs in the following order: product, content, jre. Note
     *         that an ID of <code>-1</code> indicates that the ID is not
     *         available. If the <em>LCD Menu Script</em> can be invoked on the current host
     *         operating system the product array contains four IDs in the following order: product,
     *         content, menu and jre.
     * @throws IllegalArgumentException If a parameter other than <code>source</code> is <code>null</code>.
     */
    public static long[] getProductIDs (Properties system, ResourceBundle product, File rootDirectory, String source)
    {
    /* Verify parameters. */
        if (system == null)
        {
            throw new IllegalArgumentException ("The system properties must not be null.");
        } // end if: system is invalid
        if (product == null)
        {
            throw new IllegalArgumentException ("The server properties must not be null.");
        } // end if: product is invalid
        if (rootDirectory == null)
        {
            throw new IllegalArgumentException ("The product root directory must not be null.");
        } // end if: root is invalid

    /* Default is to be invalid. */
        long nProductID = -1L, nContentID = -1L, nJreID = -1L;

        try
        {
            // Order matters. If one lookup throws, that ID and every later one stay -1, while
            // earlier ones keep their values.
            nProductID = getProductID (system, product, rootDirectory, UpdateType.PRODUCT);
            nContentID = getProductID (system, product, rootDirectory, UpdateType.CONTENT);
            nJreID = getProductID (system, product, rootDirectory, UpdateType.JRE);
        } // end try: get the product IDs
        catch (NumberFormatException e)
        {
        /* Log the error. */
            log (source, "Product ID is invalid: Could not parse value.");

        /* The IDs are invalid unless they have already been assigned. */
        } // end catch: NumberFormatException
        catch (Exception e)
        {
        /* Log the error. */
            log (source, "Product ID is invalid.");

        /* The IDs are invalid unless they have already been assigned. */
        } // end catch: else Exception

    /* Determine if the platform makes available the ability to configure the LCD menu. */
        if ((nProductID & 0x1000000000000L) != 0L)
        {
        /* Check for the existence of the "menu.pl" script. */
            File script = new File ("/opt/rapid7/lcd/menu/menu.pl");
            // Reached when bit 48 is set. That bit is part of the Linux/OS X tag and the unknown
            // 0xFFFF tag but not the Solaris tag. It is also set in -1, so an unavailable product
            // ID still reaches this check.
            if ((script.isFile () && script.canRead ()))
            {
            /* The LCD menu script is available. */
                return new long[] { nProductID, nContentID, 200L, nJreID };
            } // end if: the script is available

        /* Otherwise, the LCD menu script is not available. */
        } // end if: the OS supports the LCD console menu

    /* Return the valid and invalid IDs. */
        return new long[] { nProductID, nContentID, nJreID };
    } // end method: getProductIDs

    /**
     * Obtains the content update ID of the current application or content update deployment.
     * 
     * @param product The server properties; not <code>null</code>.
     * @return The content update ID.
     * @throws NumberFormatException If the specified number is too large or not a valid number.
     */
    public static long getContentID (ResourceBundle product) throws NumberFormatException
    {
    /* Retrieve the content ID from the server properties. */
        String contentID = product.getString ("ContentID");

    /* Verify the content ID is not missing. */
        if (contentID == null)
            contentID = ""; // to throw the NumberFormatException

    /* Convert the string and return the results. */
        return Long.parseLong (contentID);
    } // end method: getContentID

    /**
     * Obtains the product ID for the specified type of update.
     * 
     * @param system The system properties; not <code>null</code>.
     * @param product The product properties; not <code>null</code>.
     * @param rootDirectory The product root directory.
     * @param type The {@link UpdateType update type}; not <code>null</code>.
     * @return The product ID.
     * @throws IllegalArgumentException If a required parameter is <code>null</code>.
     * @throws NumberFormatException If the specified number is too large or not a valid number.
     */
    public static long getProductID (Properties system, ResourceBundle product, File rootDirectory,
            UpdateType type) throws NumberFormatException
    {
    /* Verify parameters. */
        if (system == null)
        {
            throw new IllegalArgumentException ("The system properties must not be null.");
        } // end if: system is invalid
        if (type == null)
        {
            throw new IllegalArgumentException ("UpdateType can not be null.");
        } // end if: type is invalid
        if (product == null)
        {
            throw new IllegalArgumentException ("The server properties can not be null.");
        } // end if: product is invalid

    /* Determine if the ID varies between formats and platforms. */
        String productID = product.getString (type.getPropertyName ());
        // Only platform-specific types get tagged; other IDs are parsed as stored. A missing key
        // makes getString throw MissingResourceException.
        if (type.isPlatformSpecific ())
        {
        /* Apply the location information to the product ID. */
            return getPlatformSpecificProductID (system, productID, rootDirectory);
        } // end if: the ID is specific to the platform
        else
        {
        /* Convert the value without any system-specific information. */
            return Long.parseLong (productID);
        } // end else: The ID is independent of the platform
    } // end method: getProductID

    /**
     * Extracts the current release version ID from the specified component. The product IDs contain
     * the version ID in the lower 44 bits of the value.
     * 
     * @param id The product ID; should be greater than or equal to zero (<code>0</code>).
     * @return The current product release ID of the current product or deployment.
     */
    public static long getVersionID (long id) throws NumberFormatException
    {
        // Clears the upper 20 bits (platform tag and 64-bit flag): 0x0001100000000123 gives 0x123,
        // and 0xFFFF000000000005 gives 5.
        return id & (~0xFFFFF00000000000L);
    } // end method: getVersionID

    /**
     * Obtains the product ID and tags the value with system-specific information: the operating
     * system platform and installation format in the upper 16 bits and the architecture bit for
     * 64-bit hosts.
     * 
     * @param system The system properties; not <code>null</code>.
     * @param version The version ID; not <code>null</code>.
     * @param rootDirectory The product root directory; not <code>null</code>.
     * @return The product and platform-specific ID of the current host.
     * @throws IllegalArgumentException If the version ID or root directory is <code>null</code>.
     * @throws NumberFormatException If the specified value is not a valid number.
     */
    private static long getPlatformSpecificProductID (Properties system, String version, File rootDirectory)
            throws NumberFormatException
    {
    /* Verify the version ID. */
        if (version == null)
        {
            throw new IllegalArgumentException ("The version ID must not be null.");
        } // end if: version is invalid
        if (rootDirectory == null)
        {
            throw new IllegalArgumentException ("The product root directory must not be null.");
        } // end if: rootDirectory is invalid

    /* Convert the ID to a number that can be modified. */
        long id = Long.parseLong (version);

    /* Determine the OS platform and installation format. */
        String value = system.getProperty ("os.name", "").toUpperCase ();
        // Only a name containing WINDOWS, LINUX, SOLARIS or OS X counts as identified, tested in
        // that order. OS X shares the Linux tag, so the ID cannot tell the two apart. Windows is
        // the all-zero tag.
        boolean identified = true;
        // A missing os.name reads as "" and falls through to the installation-file checks.
        if (value.isEmpty () == false)
        {
        /* Determine the operating system and installation format. */
            if (value.contains ("WINDOWS"))
            {
            /* Indicate the Windows platform and installer format. */
                id |= 0x0000000000000000L;
            } // end if: Windows platform
            else if (value.contains ("LINUX"))
            {
            /* Indicate the Linux platform and native installer format. */
                id |= 0x0001000000000000L;
            } // end else if: Linux platform
            else if (value.contains ("SOLARIS"))
            {
            /* Indicate the Solaris platform and native installer format. */
                id |= 0x0002000000000000L;
            } // end else if: Solaris platform
            else if (value.contains ("OS X"))
            {
            /* Indicate the OSX platform and native installer format. */
                id |= 0x0001000000000000L;
            } // end else if: Mac OS X platform
            else
            {
            /* Unknown operating system and installer format. */
                identified = false;
            } // end else: unknown OS platform
        } // end if: the system property is defined
        else
        {
        /* The property is undefined. */
            identified = false;
        } // end else: the property is undefined

    /* Retrieve the platform and installation format from the installation. */
        if (identified == false)
        {
            // server.bat is tested first, so a root holding both scripts is tagged as Windows.
            File batchFile = new File (rootDirectory, "server.bat");
            if (batchFile.exists ())
            {
            /* Generated ID represents Windows platform and native installer format. */
                id |= 0x0000000000000000L;
            } // end if: Windows runtime exists
            else
            {
            /* Check for a Linux installation with a native installation program. */
                File shellFile = new File (rootDirectory, "server.sh");
                // Without either script the tag is 0xFFFF. That sets the sign bit, so the ID is
                // negative: version 5 becomes 0xFFFF000000000005.
                if (shellFile.exists ())
                {
                /* Generated ID represents Linux platform and native installer format. */
                    id |= 0x0001000000000000L;
                } // end if: Linux runtime exists
                else
                {
                /* Unknown platform and installer format. */
                    id |= 0xFFFF000000000000L;
                } // end else: unknown runtime
            } // end else: no MS-Windows
        } // end if: the OS platform is unidentified

    /* Retrieve the architecture for this host from the system properties. */
        value = system.getProperty ("os.arch", "").toUpperCase ();
        // Only an os.arch containing AMD64 sets bit 44: Linux, amd64, version 5 gives
        // 0x0001100000000005. Any other or empty value leaves it clear.
        if (value.isEmpty () == false)
        {
        /* Identify the pointer-size (architecture). */
            if (value.contains ("AMD64"))
            {
            /* Indicate a 64-bit architecture. */
                id |= 0x0000100000000000L;
            } // end if: 64-bit x86
            else
            {
            /* Indicate a 32-bit platform. */
                id |= 0x0000000000000000L;
            } // end else: 32-bit platform
        } // end if: a value is defined

    /* Return the ID. */
        return id;
    } // end method: getPlatformSpecificProductID

    /**
     * Writes the specified message to the default logger as an informational message.
     * 
     * @param source a string identifying the source for the log message.
     * @param message The message to be logged; not <code>null</code>.
     */
    private static void log (String source, String message)
    {
        // A null source is logged as DEFAULT_SOURCE.
        LoggerConstants.DEFAULT_LOGGER.info ("[{}] {}", source == null ? DEFAULT_SOURCE : source, message);
    } // end method: log
} // end class: ProductID
