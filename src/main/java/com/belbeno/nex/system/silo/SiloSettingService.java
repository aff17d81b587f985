package com.belbeno.nex.system.silo;

import com.belbeno.nexpose.admin.AdministrationRepository;

/**
 * Reads the settings of the silo of the request.
 */
public class SiloSettingService
{
	private AdministrationRepository m_administrationRepository;

	public void setAdministrationRepository(AdministrationRepository administrationRepository)
	{
		m_administrationRepository = administrationRepository;
	}

	/**
	 * @return Whether assets are correlated across sites; false when the setting is not stored.
	 */
	public boolean isCrossSiteCorrelationEnabled()
	{
		return Boolean.parseBoolean(m_administrationRepository.getSiloSetting(SiloSetting.CROSS_SITE_CORRELATION_ENABLED));
	}
}
