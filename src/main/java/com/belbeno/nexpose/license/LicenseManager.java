package com.belbeno.nexpose.license;

import com.belbeno.license.LicenseException;
import com.belbeno.license.LicenseStatus;
import com.belbeno.log.LoggerConstants;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Keeps the licences of one product serial number, read from the licence files of a directory.
 * <p>
 * A licence file is accepted only once its signature has been verified. The console ships no key
 * to verify signatures with, so every licence file is refused and the product stays unlicensed:
 * no file, setting or date lets a licence in without that verification.
 */
public class LicenseManager
{
    /** Days before expiration from which a warning is given. */
    private static final int EXPIRATION_WARNING_DAYS = 30;

    private final String m_productSN;
    private final File m_licenseDir;
    private final List<ILicense> m_licenses = new ArrayList<>();
    private final Map<ILicense, File> m_licenseFiles = new IdentityHashMap<>();

    /**
     * Reads the licences of the product serial number from the licence directory.
     */
    public LicenseManager(String productSN, File licenseDir)
    {
        if (licenseDir == null)
            throw new IllegalArgumentException("The license directory cannot be null");
        m_productSN = productSN;
        m_licenseDir = licenseDir;
        refresh();
    }

    public File getLicenseDir()
    {
        return m_licenseDir;
    }

    /**
     * @return the accepted licences.
     */
    public synchronized Iterator<ILicense> getLicenses()
    {
        return Collections.unmodifiableList(new ArrayList<>(m_licenses)).iterator();
    }

    /**
     * @return the file that the licence was read from, or null for null or an unknown licence.
     */
    public synchronized File getLicenseFile(ILicense license)
    {
        return (license == null) ? null : m_licenseFiles.get(license);
    }

    /**
     * @return UNLICENSED without an accepted licence; EXPIRED when every licence is revoked;
     *         EVALUATION when an active licence carries the EVALUATION option; else ACTIVATED.
     */
    public LicenseStatus getLicenseStatus()
    {
        return getStatus(false);
    }

    /**
     * Like {@link #getLicenseStatus()}, but a PERPETUAL licence whose date has passed counts as
     * expired.
     */
    public LicenseStatus getLicenseStatusWithoutPerpetual()
    {
        return getStatus(true);
    }

    private synchronized LicenseStatus getStatus(boolean ignorePerpetual)
    {
        if (m_licenses.isEmpty())
            return LicenseStatus.UNLICENSED;

        LicenseStatus status = LicenseStatus.EXPIRED;
        for (ILicense license : m_licenses)
        {
            boolean active = ignorePerpetual ? license.getExpiration() > System.currentTimeMillis() : !license.isRevoked();
            if (!active)
                continue;
            if (hasOption(license, "EVALUATION"))
                status = LicenseStatus.EVALUATION;
            else
                return LicenseStatus.ACTIVATED;
        }
        return status;
    }

    private static boolean hasOption(ILicense license, String option)
    {
        Iterator<String> options = license.getLicensedOptions();
        while (options != null && options.hasNext())
        {
            if (option.equals(options.next()))
                return true;
        }
        return false;
    }

    /**
     * Deletes every licence file of the licence directory and forgets the licences.
     */
    public synchronized void revokeAllLicenses()
    {
        File[] files = m_licenseDir.listFiles(File::isFile);
        if (files != null)
        {
            for (File file : files)
            {
                if (!file.delete())
                    LoggerConstants.DEFAULT_LOGGER.warn("Could not remove the license file " + file);
            }
        }
        m_licenses.clear();
        m_licenseFiles.clear();
    }

    /**
     * Reads the licence files of the licence directory again. A file that cannot be read, is for
     * another product serial number or cannot be verified is refused.
     */
    public synchronized void refresh()
    {
        m_licenses.clear();
        m_licenseFiles.clear();
        File[] files = m_licenseDir.listFiles(File::isFile);
        if (files == null)
            return;
        for (File file : files)
        {
            try
            {
                Document descriptor = getLicenseDescriptor(file);
                String productSN = descriptor.getElementsByTagName("productSN").getLength() == 0 ? null
                    : descriptor.getElementsByTagName("productSN").item(0).getTextContent().trim();
                if (m_productSN != null && !m_productSN.equals(productSN))
                {
                    LoggerConstants.DEFAULT_LOGGER.warn("The license file " + file.getName() + " is for another product.");
                    continue;
                }
                verify(descriptor, file);
            }
            catch (IOException | LicenseException e)
            {
                LoggerConstants.DEFAULT_LOGGER.warn("The license file " + file.getName() + " was refused: " + e.getMessage());
            }
        }
    }

    /**
     * Verifies the signature of a licence file. No verification key ships with the console, so
     * every file is refused.
     */
    private static void verify(Document descriptor, File file) throws LicenseException
    {
        throw new LicenseException("the signature of " + file.getName() + " cannot be verified.");
    }

    /**
     * @return a warning when the licence expires within 30 days, or null.
     */
    public String getExpirationWarning(ILicense license)
    {
        if (license == null || license.isRevoked())
            return null;
        long daysLeft = TimeUnit.MILLISECONDS.toDays(license.getExpiration() - System.currentTimeMillis());
        if (daysLeft > EXPIRATION_WARNING_DAYS)
            return null;
        return "The license " + license.getLicenseID() + " expires in " + daysLeft + " day(s), on "
            + DateFormat.getDateInstance().format(new Date(license.getExpiration())) + ".";
    }

    /**
     * Parses a licence file.
     *
     * @throws IOException if the file cannot be read.
     * @throws LicenseException if the file is not a licence descriptor.
     */
    public static Document getLicenseDescriptor(File licenseFile) throws IOException, LicenseException
    {
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(licenseFile);
        }
        catch (SAXException | ParserConfigurationException e)
        {
            throw new LicenseException("invalid license file.", e);
        }
    }

    /**
     * @return one line that names the licence and its validity.
     */
    public static String toString(ILicense license)
    {
        return "License " + license.getLicenseID() + " (" + license.getLicenseDescription() + "), generated "
            + new Date(license.getGenerated()) + ", expires " + new Date(license.getExpiration())
            + (license.isRevoked() ? ", revoked" : "");
    }
}
