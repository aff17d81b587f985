package com.belbeno.nex.container;

import com.belbeno.asset.assessor.IAssessorFactProducer;
import com.belbeno.asset.service.IAssetFactService;
import com.belbeno.asset.service.IAssetService;
import com.belbeno.eso.api.ISPISiloService;
import com.belbeno.eso.api.ISPIUserService;
import com.belbeno.eso.nexpose.spi.IHostPropertiesProvider;
import com.belbeno.eso.nexpose.spi.ISPIAssetService;
import com.belbeno.eso.nexpose.spi.ISPIDiscoveryService;
import com.belbeno.eso.nexpose.spi.ISPIScanService;
import com.belbeno.eso.nexpose.spi.ISPISiteService;
import com.belbeno.eso.nexpose.spi.ISPITagService;
import com.belbeno.eso.nexpose.spi.ISPIVulnerabilityService;
import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.nexpose.spi.IAssetFilterService;
import com.belbeno.nexpose.spi.ISiteSummaryService;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.AuthenticationProvider;

/**
 * The services that the console offers the code that it hosts.
 */
public interface IContainerService
{
	DataSource getAdminDataSource() throws SQLException;

	IAssessorFactProducer getAssetManagerAssessorFactProducer();

	IAssetService getAssetManagerService();

	IAssetFactService getAssetManagerFactService();

	ISPIAssetService getAssetService();

	IAssetFilterService getAssetFilterService();

	ISPIDiscoveryService getDiscoveryService();

	ISPIScanService getScanService();

	ISPISiloService getSiloService();

	ISPISiteService getSiteService();

	ISiteSummaryService getSiteSummaryService();

	ISPITagService getTagService();

	ISPIUserService getUserService();

	ISPIVulnerabilityService getVulnerabilityService();

	IHostPropertiesProvider getHostPropertiesProvider();

	AuthenticationManager getAuthenticationManager();

	AuthenticationProvider getAuthenticationProvider();

	ILocaleProvider getLocaleProvider();

	ISiloIDProvider getSiloIDProvider();

	IUserIDProvider getUserIDProvider();
}
