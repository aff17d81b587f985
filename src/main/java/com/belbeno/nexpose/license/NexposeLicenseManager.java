package com.belbeno.nexpose.license;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.license.LicenseException;
import com.belbeno.license.LicenseStatus;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Objects;
import java.util.TimeZone;

/**
 * License manager for Nexpose licenses.
 */
public abstract class NexposeLicenseManager implements IScanLicense, IHostedScanLicense, ISiloLicense, ISiloSiteLicense,
    ILicenseManager
{
    /* The underlying license manager */
    protected LicenseManager m_mgr;

    /**
     * Create a new instance of a license manager.
     *
     * @param mgr			A reference to the underlying license manager.
     * @throws LicenseException if there is an issue with the licenses.
     */
    public NexposeLicenseManager(LicenseManager mgr) throws LicenseException {
        // Every method delegates to m_mgr, so a null manager is refused here rather than failing
        // on first use.
        if (mgr == null) {
            throw new IllegalArgumentException("mgr cannot be null");
        }
        m_mgr = mgr;
    }

    /**
     * Returns the node limit of this license model.
     *
     * @return  the node limit.
     */
    public abstract int getNodeLimit();

    /**
     * Does this license model allow Hosted Scans Engines?
     *
     * @return  Does this license model allow Hosted Scan engines?
     */
    public abstract boolean isHostedScanEngineLicensed();

    /**
     * Returns the node limit for Hosted Scan engines.
     *
     * @return  the Hosted Scan engine node limit.
     */
    public abstract int getHostedScanEngineNodeLimit();

    /**
     * Returns the limit on the number of scan engines.
     *
     * @return  the scan engine limit.
     */
    public abstract int getScanEngineLimit();

    /**
     * Returns the file of the license that expires last, preferring the most recently generated one on ties.
     * @return the license file provided by the underlying license manager.
     */
    public File getLicenceAsFile()
    {
        // A later expiration replaces the current pick. With equal expirations, the later
        // generated time wins. With both equal, the first license seen is kept. If there are no
        // licenses, null is passed to getLicenseFile.
        ILicense biggestFutureLicense = null;
        Iterator<ILicense> iterator = m_mgr.getLicenses();
        while (iterator.hasNext()){
            ILicense temp = iterator.next();
            if (Objects.isNull(biggestFutureLicense) || temp.getExpiration() >= biggestFutureLicense.getExpiration())
                if (Objects.isNull(biggestFutureLicense) || temp.getExpiration() > biggestFutureLicense.getExpiration() || temp.getGenerated() > biggestFutureLicense.getGenerated())
                    biggestFutureLicense = temp;
        }

        return m_mgr.getLicenseFile(biggestFutureLicense);
    }

    /**
     * Iterates over all licenses that this license manager has authority over.
     *
     * @return Iterator of Objects of class com.belbeno.license.ILicense.
     */
    public Iterator<ILicense> getLicenses() {
        return m_mgr.getLicenses();
    }

    /**
     * Sets the Nexpose-specific license manager.
     *
     * @param manager
     *            The new license manager.
     */
    protected void setLicenseManager(LicenseManager manager) {
        if (manager == null) {
            throw new IllegalArgumentException("Invalid license manager.");
        }
        m_mgr = manager;
    }

    /**
     * Returns whether the given scan engine is allowed by the currently-active license.
     *
     * @param strScanEngineName
     *            The name of the engine we wish to check.
     * @return <code>true</code> if the engine has been licensed, or <code>false</code> if not.
     */
    public boolean isLicensedEngine(String strScanEngineName) {
        if (strScanEngineName == null)
            throw new IllegalArgumentException("Engine name cannot be null");

        // Engine checks come from the global FeatureSet, not from the individual licenses.
        FeatureSet featureSet = FeatureSet.getFeatureSet();
        if (featureSet == null) { // this should never happen.
            throw new LicenseException("The feature set should not be null");
        }

        // Engine names are compared case-insensitively. The local engine is always allowed. Any
        // name not listed here is treated as a custom engine.
        if ("Rapid7 Hosted Scan Engine".equalsIgnoreCase(strScanEngineName)) { // Rapid 7 hosted engine
            return featureSet.isHostedEngineSupported();
        } else if ("Default Engine Pool".equalsIgnoreCase(strScanEngineName)) { // Default engine pool
            return featureSet.isNextGenerationEnginePoolSupported();
        } else if ("Local scan engine".equalsIgnoreCase(strScanEngineName)) { // Local engine
            return true;
        } else { // custom engines (default)
            return featureSet.isScanEnginesSupported();
        }
    }

    /**
     * Returns whether the option is supported by currently-active license.
     *
     * @param optionName  The name of the option requested.
     * @return <code>true</code> if the option has been licensed, or <code>false</code> if not.
     */
    public boolean isLicensedOption(String optionName) {
        // A null option name always counts as licensed, matching NexposeLicense.isLicensedOption.
        if (optionName == null) {
            return true;
        }
        Iterator<ILicense> licenses = m_mgr.getLicenses();
        // Walk all the licenses and check the options
        while (licenses.hasNext()) {
            // Grab the next license
            ILicense lic = null;
            // Each license is checked on its own inside this try, so an exception from one license
            // does not stop the search. Revoked licenses are skipped. Implementations other than
            // NexposeLicense never grant an option.
            try {
                lic = licenses.next();
                if (lic == null || lic.isRevoked())
                    continue;
                if (lic instanceof NexposeLicense) {
                    if (((NexposeLicense) lic).isLicensedOption(optionName))
                        return true;
                }
            } catch (Throwable e) {
                // Ignore -- we just keep trying
            }
        }
        // No license grants the option
        return false;
    }

    /**
     * Returns list of the licensed options present in all used (not revoked) licenses.
     *
     * @return list of licensed options.
     */
    public Iterable<String> getLicensedOptions() {
        // Options keep the order in which they are first seen, and duplicates across licenses are
        // added once. The result cannot be modified by callers.
        ArrayList<String> licensedOptions = new ArrayList<>();
        Iterator<ILicense> licenses = m_mgr.getLicenses();
        // Walk all the licenses and check the options
        while (licenses.hasNext()) {
            // Grab the next license
            ILicense lic = null;
            try {
                lic = licenses.next();
                if (lic == null || lic.isRevoked())
                    continue;
                if (lic instanceof NexposeLicense) {
                    Iterator<String> it = ((NexposeLicense) lic).getLicensedOptions();
                    while (it.hasNext()){
                        String option = it.next().toString();
                        if (!licensedOptions.contains(option))
                            licensedOptions.add(option);
                    }
                }
            } catch (Throwable e) {
                // Ignore -- we just keep trying
            }
        }
        return Collections.unmodifiableList(licensedOptions);
    }

    /**
     * {@inheritDoc}
     */
    public LicenseStatus getLicenseStatus() {
        return m_mgr.getLicenseStatus();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LicenseStatus getLicenseStatusWithoutPerpetual() {
        return m_mgr.getLicenseStatusWithoutPerpetual();
    }

    /**
     * {@inheritDoc} Revokes all installed licenses.
     */
    public void revokeAllLicenses() {
        m_mgr.revokeAllLicenses();
    }

    /**
     * {@inheritDoc} Refreshes the licenses so that if new licenses are installed, they become effective.
     */
    public void refresh() throws IOException, LicenseException {
        m_mgr.refresh();
    }

    /**
     * Returns the expiration date of the license that expires last.
     *
     * @return A long representing the expiration of the license that has the latest such. Returns 0 if there are no
     *        licenses.
     */
    public long getExpirationTime() {
        // Revoked and expired licenses are included here, unlike in the option checks. With no
        // licenses the result is 0.
        Iterator<ILicense> licenses = getLicenses();
        long latest = 0;
        while (licenses.hasNext()) {
            final long curr = licenses.next().getExpiration();
            if (curr > latest)
                latest = curr;
        }
        return latest;
    }

    /**
     * Returns the latest expiration date as a formatted string.
     *
     * @return A string representing the latest expiration date from getExpirationTime(), formatted in GMT.
     */
    public String getExpirationTimeFormatted() {
        // Uses the default locale's FULL date and time style, shown in GMT. With no licenses this
        // formats the epoch.
        final DateFormat simpleFormatter = DateFormat.getDateTimeInstance(DateFormat.FULL,
            DateFormat.FULL);
        simpleFormatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return simpleFormatter.format(new Date(getExpirationTime()));
    }

    /**
     * Returns the number of days until expiration of the license that has the latest date.
     *
     * @return The whole day count in the interval from now until the latest expiration date in the licenses.
     */
    public long getDaysUntilExpiration() {
        // Both calendars are in GMT, so the local zone cannot shift the day count.
        final TimeZone gmt = TimeZone.getTimeZone("GMT");
        final GregorianCalendar now = new GregorianCalendar(gmt);
        final GregorianCalendar expir = new GregorianCalendar(gmt);
        expir.setTime(new Date(getExpirationTime()));
        return TimeUtils.getElapsedDays(now, expir);
    }
}
