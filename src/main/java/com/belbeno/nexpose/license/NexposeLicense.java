package com.belbeno.nexpose.license;

import com.google.common.collect.Iterators;
import com.belbeno.license.LicenseException;
import com.belbeno.util.DateFormatISO8601;
import com.belbeno.util.SortedList;
import com.belbeno.xml.XmlTreeWalker;

import java.io.File;
import java.text.ParseException;
import java.util.Collections;
import java.util.Iterator;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Nexpose implementation of a license agreement.
 */
public class NexposeLicense implements ILicense
{
    /**
     * Expiration in milliseconds since the epoch, parsed in GMT from the "validTo" element. A
     * value of 0 means validTo could not be parsed.
     */
    private long      m_validTo;
    private long      m_generatedOn;
    private String    m_desc;
    private String    m_licID;
    private String    m_custID;
    private String    m_prodID;
    private String    m_prodSN;
    private String[]  m_prodOpts;

    //
    // Constructor -- creates from an XML document
    //
    public NexposeLicense(Document doc, File licFile) throws LicenseException
    {
        // Get the basic required information
        XmlTreeWalker walker = new XmlTreeWalker(doc);
        // licenseID, customerID, productID and productSN are all required. A missing or empty
        // element rejects the whole file.
        m_licID = walker.getElementData("licenseID");
        if (m_licID == null || m_licID.length() == 0)
            throw new LicenseException("invalid license file.");

        // Get the owner of the license
        m_custID = walker.getElementData("customerID");
        if (m_custID == null || m_custID.length() == 0) {
            throw new LicenseException("invalid license file.");
        }

        // Get the product ID
        m_prodID = walker.getElementData("productID");
        if (m_prodID == null || m_prodID.length() == 0)
            throw new LicenseException("invalid license file.");

        // Get the product SN
        m_prodSN = walker.getElementData("productSN");
        if (m_prodSN == null || m_prodSN.length() == 0)
            throw new LicenseException("invalid license file.");

        // Get the options (8 and 4 are XmlTreeWalker search modes)
        SortedList         list;
        Element            ele;

        // If no productOption elements are found, m_prodOpts stays null. getLicensedOptions and
        // isLicensedOption both treat null as "no options".
        list = new SortedList();
        ele = walker.getNextElement("productOption", 8);
        while (ele != null)
        {
            list.add(XmlTreeWalker.getElementData(ele));
            ele = walker.getNextElement("productOption", 4);
        }
        if (list.size() != 0)
        {
            m_prodOpts = new String[list.size()];
            list.toArray(m_prodOpts);
        }

        // Get the valid from date
        String             temp;
        DateFormatISO8601  fd;

        fd = new DateFormatISO8601();
        // Every date in the file is parsed with this GMT formatter, so stored times do not depend
        // on the host's zone.
        fd.setTimeZone(TimeZone.getTimeZone("GMT"));

        // validFrom must be present and non-empty, but it is never parsed or stored.
        temp = walker.getElementData("validFrom");
        if (temp == null || temp.length() == 0)
            throw new LicenseException("invalid license file.");

        // Get the valid to date
        temp = walker.getElementData("validTo");
        if (temp == null || temp.length() == 0)
            throw new LicenseException("invalid license file.");

        // If validTo cannot be parsed, this stays 0. Only negative values are rejected, so such a
        // license is kept and reads as already expired.
        m_validTo = 0;
        try {
            m_validTo = fd.parse(temp).getTime();
        } catch (ParseException e) {
            // Ignore -- checked below
        }

        if (m_validTo < 0)
            throw new LicenseException("Invalid license");

        // Get the generated on time
        temp = walker.getElementData("generated");
        if (temp == null || temp.length() == 0) {
            throw new LicenseException("Invalid license - the generated on time must be populated.");
        }

        // Unlike validTo, the check below uses <= 0. An unparseable time or a time at the epoch is
        // rejected.
        m_generatedOn = 0;
        try {
            m_generatedOn = fd.parse(temp).getTime();
        } catch (ParseException e) {
            // Ignore - checked below
        }
        
        if (m_generatedOn <= 0) {
            throw new LicenseException("Invalid license - the generated on time must be populated.");
        }

        // Set the description
        m_desc = licFile.getName();
    }

    /**
     * A license is revoked once it has expired, unless it carries the PERPETUAL option. A
     * PERPETUAL license stays in use after its expiration, although isExpired still returns true
     * for it.
     */
    public boolean isRevoked()
    {

        return m_validTo <= System.currentTimeMillis() && !isLicensedOption("PERPETUAL");
    }

    /**
     * Tests whether this license is currently valid or not.
     *
     * @return True if this license has expired, and false otherwise.
     */
    public boolean isExpired()
    {
        // An expiration exactly equal to the current time already counts as expired.
        return m_validTo <= System.currentTimeMillis();
    }

    /**
     * Returns the expiration date of this license.
     *
     * @return The expiration date of this license as the number of milliseconds since January 1, 1970, 00:00:00
     *         GMT.
     */
    public long getExpiration()
    {
        return m_validTo;
    }

    /**
     * Returns the generated on Date
     *
     * @return The generated on Date as the number of milliseconds since January 1, 1970, 00:00:00 GMT.
     */
    public long getGenerated() {
        return m_generatedOn;
    }

    /**
     * Returns the ID of this license.
     *
     * @return A String representing the ID of this license.
     */
    public String getLicenseID()
    {
        return m_licID;
    }

    /**
     * Returns the ID of the product for which this is a license.
     *
     * @return The ID of this product.
     */
    public String getProductID()
    {
        return m_prodID;
    }

    /**
     * Returns the serial number of the product for which this is a license.
     *
     * @return The serial number of this product.
     */
    public String getProductSN()
    {
        return m_prodSN;
    }

    /**
     * Iterates proprietary options that are licensed.
     *
     * @return An Iterator of the names of the licensed options. The iterator is of Strings.
     */
    public Iterator<String> getLicensedOptions()
    {

        if (m_prodOpts == null) return Collections.emptyIterator();

        return Iterators.forArray(m_prodOpts);
    }

    /**
     * Returns whether this option is supported by the license or not.
     *
     * @param opt  Name of the requested option.
     * @return <code>true</code> if the option is supported, <code>false</code> if it is not supported.
     */
    public boolean isLicensedOption(String opt)
    {
        // A null option name always counts as licensed, even when the license has no options.
        if (opt == null) {
            return true;
        }

        if (m_prodOpts == null)
            return false;

        for (int i=0; i<m_prodOpts.length; i++)
        {
            // Matching is exact and case-sensitive.
            if (m_prodOpts[i].equals(opt))
                return true;
        }

        return false;
    }

    /**
     * Returns the vendor's customer id.
     *
     * @return The customer id.
     */
    public String getCustomerID()
    {
        return m_custID;
    }

    /**
     * Returns a short, human-readable description of this license.
     *
     * @return The description of this license.
     */
    public String getLicenseDescription()
    {
        return m_desc;
    }
}
