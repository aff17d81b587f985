/*
 * Turns one scanned policy asset into a single CSV row. Each getter marked with CSVColumnMapping
 * supplies one named column, and its order value fixes the column's place, from ip (1) to
 * lastScanDate (11). The constructor checks every nested object the getters later read through, so
 * the getters need no null guards of their own. The site column shows a site's name only when the
 * asset has exactly one site, and a caller-supplied placeholder when it has several.
 */
package com.belbeno.nexpose.nsc.api.policy;

import com.belbeno.csv.CSVColumnMapping;
import com.belbeno.nex.domain.policy.PolicyAsset;
import com.belbeno.spring.hateoas.resource.ComposedResource;

import java.util.Objects;

/**
 * CSV resource for Scanned assets. This wraps a {@link PolicyAsset} domain object.
 *
 */
public class PolicyScannedAssetCSVResource extends ComposedResource<PolicyAsset>
{
    /**
     * Text returned for the site column when the asset has two or more sites; it is stored without
     * a check, so a null placeholder is returned as null.
     */
    private String m_multipleSitesPlaceholder;

    public PolicyScannedAssetCSVResource(PolicyAsset scannedAsset, String multipleSitesPlaceholder)
    {
        super();
        // The asset is assigned straight to m_object after a no-argument super(), and a null asset
        // fails here with NullPointerException before any other check runs.
        m_object = Objects.requireNonNull(scannedAsset);
        m_multipleSitesPlaceholder = multipleSitesPlaceholder;

        // Checking these once at construction lets getOperatingSystem, the rule-count getters and
        // getLastScanDate dereference them later without guards; any missing value makes
        // construction throw NullPointerException.
        Objects.requireNonNull(m_object.getOperatingSystem());
        Objects.requireNonNull(m_object.getAssessment());
        Objects.requireNonNull(m_object.getLastScanDate());
        // A null site set throws NullPointerException and an empty one throws
        // IllegalArgumentException. Requiring at least one site is what lets getSite call
        // iterator().next() without a NoSuchElementException.
        if (Objects.requireNonNull(m_object.getSites()).isEmpty())
        {
            throw new IllegalArgumentException("An asset must have at least one associated site");
        }
    }

    @CSVColumnMapping(name = "ip", order = 1)
    public String getIPAddress()
    {
        return m_object.getIPAddress();
    }

    @CSVColumnMapping(name = "hostname", order = 2)
    public String getHostname()
    {
        return m_object.getHostname();
    }

    @CSVColumnMapping(name = "site", order = 3)
    public String getSite()
    {
        // Sites {A, B} give the placeholder, while a single site {A} gives A's name.
        if (m_object.getSites().size() > 1)
        {
            return m_multipleSitesPlaceholder;
        }
        else
        {
            return m_object.getSites().iterator().next().getName();
        }
    }

    @CSVColumnMapping(name = "os", order = 4)
    public String getOperatingSystem()
    {
        return m_object.getOperatingSystem().getDescription();
    }

    @CSVColumnMapping(name = "scannedPolicies", order = 5)
    public Integer getScannedPoliciesCount()
    {
        return m_object.getPolicyCount();
    }

    @CSVColumnMapping(name = "rulesPassed", order = 6)
    public Integer getRulesPassedCount()
    {
        return m_object.getAssessment().getPassed();
    }

    @CSVColumnMapping(name = "rulesFailed", order = 7)
    public Integer getRulesFailedCount()
    {
        return m_object.getAssessment().getFailed();
    }

    @CSVColumnMapping(name = "rulesNotApplicable", order = 8)
    public Integer getRulesNotApplicableCount()
    {
        return m_object.getAssessment().getNotApplicable();
    }

    @CSVColumnMapping(name = "ruleCompliance", order = 9)
    public Double getRuleCompliance()
    {
        return m_object.getAssessment().getComplianceValue();
    }

    @CSVColumnMapping(name = "complianceTrend", order = 10)
    public Double getComplianceTrend()
    {
        return m_object.getAssessment().getComplianceTrend();
    }

    @CSVColumnMapping(name = "lastScanDate", order = 11)
    public String getLastScanDate()
    {
        // The cell text is whatever the date object's toString() produces, so the column's format
        // follows that type's string form rather than a chosen formatter.
        return m_object.getLastScanDate().toString();
    }

}
