/*
 * Reports exposure analytics as enabled only when NSCConfig both enables it and records that the
 * dashboard tour was viewed. setNSCConfig must be called before the getter is used.
 */
package com.belbeno.nexpose.nsc;

import com.belbeno.nexpose.export.IExposureAnalyticsSettings;

public class ExposureAnalyticsSettings implements IExposureAnalyticsSettings
{
    private NSCConfig m_nscConfig;

    public void setNSCConfig(NSCConfig nscConfig)
    {
        m_nscConfig = nscConfig;
    }

    @Override
    public boolean getEaEnabled()
    {
        return m_nscConfig.isExposureAnalyticsEnabled() && m_nscConfig.hasDashboardTourViewed();
    }
}
