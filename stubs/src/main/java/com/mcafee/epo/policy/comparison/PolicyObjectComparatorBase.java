// Stand-in (stubs/) for the API of the host program that loads the project's plug-in; that host can't be had here.
package com.mcafee.epo.policy.comparison;

import com.mcafee.epo.policy.comparison.exception.PolicyComparisonException;
import com.mcafee.epo.policy.model.PolicyObject;
import com.mcafee.epo.product.comparison.ComparisonResult;
import com.mcafee.orion.core.util.resource.LocaleAware;
import com.mcafee.orion.core.util.resource.Resource;

import java.util.Locale;

/**
 * Stand-in for the host program's base of an extension's policy comparator: the host hands it the
 * extension's resource and the user's locale, and asks it to compare a working policy with a
 * baseline.
 */
public abstract class PolicyObjectComparatorBase implements LocaleAware
{
    private Resource m_resource;
    private Locale m_locale = Locale.getDefault();

    public abstract ComparisonResult comparePolicies(PolicyObject working, PolicyObject baseline) throws PolicyComparisonException;

    @Override
    public void setResource(Resource resource)
    {
        m_resource = resource;
    }

    public Resource getResource()
    {
        return m_resource;
    }

    @Override
    public void setLocale(Locale locale)
    {
        m_locale = locale;
    }

    public Locale getLocale()
    {
        return m_locale;
    }
}
