/*
 * Answers whether policy features are licensed for a silo by passing each check to the shared
 * PolicyLicenseManager instance. Each feature comes as a pair: one overload takes an explicit
 * SiloID, and the other looks up the current silo from the injected provider and forwards to it.
 * The provider must be set through setSiloIDProvider before any no-argument check is called,
 * because those checks read m_siloIDProvider directly.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.contracts.Contracts;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nexpose.license.PolicyLicenseManager;

import org.springframework.stereotype.Service;

@Service
public class PolicyFeatureService
{
    /**
     * Assigned only by setSiloIDProvider and read by every no-argument check.
     */
    private ISiloIDProvider m_siloIDProvider;

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Contracts.<ISiloIDProvider>nonNullValue(siloIDProvider,
                "silo ID provider");
    }

    public boolean isCategoryEnabled(PolicyCategoryID policyCategoryID)
    {
        // The silo is looked up from the provider on every call rather than cached, so a change in
        // the provider's current ID shows up on the next check.
        return isCategoryEnabled(policyCategoryID, m_siloIDProvider.getID());
    }

    public boolean isCategoryEnabled(PolicyCategoryID policyCategoryID, SiloID siloID)
    {
        // The license manager is fetched again on each call, and this class keeps no result, so
        // every answer comes straight from PolicyLicenseManager.
        return PolicyLicenseManager.getInstance().isLicensedCategory(policyCategoryID, siloID);
    }

    public boolean isEditorEnabled()
    {
        return isEditorEnabled(m_siloIDProvider.getID());
    }

    public boolean isEditorEnabled(SiloID siloID)
    {
        return PolicyLicenseManager.getInstance().isLicensedForEditor(siloID);
    }

    public boolean isPolicyEngineV2Enabled() {
        return isPolicyEngineV2Enabled(m_siloIDProvider.getID());
    }

    public boolean isPolicyEngineV2Enabled(SiloID siloID) {
        return PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(siloID);
    }

    public boolean isCustomContentEnabled()
    {
        return isCustomContentEnabled(m_siloIDProvider.getID());
    }

    public boolean isCustomContentEnabled(SiloID siloID)
    {
        return PolicyLicenseManager.getInstance().isLicensedForCustomContent(siloID);
    }

}
